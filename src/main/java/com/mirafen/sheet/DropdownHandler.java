package com.mirafen.sheet;

import com.mirafen.border.Rect;
import com.mirafen.core2.SheetView;

/**
 * Base of the actions run by a drop-down control: it keeps the control event and the drop-down
 * it came from (its owner), and the choice made in it is applied by handleSelection. Concrete
 * actions are told apart by their classes.
 */
public abstract class DropdownHandler implements ControlHandler, SheetAction {

	/** The drop-down of a control as shown in a view: active while its list is open. */
	public static class Owner {
		public final SheetView view;
		public boolean active;
		private final ShapeDrawing.ControlEvent event;

		Owner(ShapeDrawing.ControlEvent event) {
			this.event = event;
			this.view = event.getView() instanceof SheetView ? (SheetView) event.getView() : null;
		}

		/** Marks the drop-down open and repaints the view it is shown in. */
		public void activate() {
			active = true;
			if (event.getView() != null)
				event.getView().repaint();
		}

		/** Closes the drop-down. */
		public void reset() {
			active = false;
			if (event.getView() != null)
				event.getView().repaint();
		}

		/** The control's box in sheet pixels. */
		public Rect getBounds() {
			ShapeDrawing.Control control = event.getSource();
			return control != null && control.owner != null ? control.owner.getAnchor() : null;
		}
	}

	private final ShapeDrawing.ControlEvent event;
	protected final Owner owner;
	/** The overlay handle while the drop-down is active, or null. */
	protected Object handle;

	protected DropdownHandler(ShapeDrawing.ControlEvent event) {
		this.event = event;
		this.owner = new Owner(event);
	}

	protected ShapeDrawing.ControlEvent getEvent() {
		return event;
	}

	/**
	 * Makes the event's control remember the chosen entry, so the drop-down shows it when it is
	 * opened again. Subclasses apply the choice after calling this.
	 */
	@Override
	public void handleSelection() {
		ShapeDrawing.Control control = event.getSource();
		if (control != null && control.owner != null)
			control.setSelectedIndex(control.owner.getSelectedPosition());
	}
}
