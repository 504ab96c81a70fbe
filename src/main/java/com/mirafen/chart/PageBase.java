package com.mirafen.chart;

import com.mirafen.core.CopyUtil;
import com.mirafen.border.CellFormat2;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.TrialSortedList;
import com.mirafen.core.CellSink;

/**
 * Base class of a page: data series or summary table.
 */
public abstract class PageBase extends Composite {
	/**
	 * Overlay.
	 */
	private ChildDrawingObject overlay;

	/**
	 * Page activation.
	 */
	public boolean active;

	/**
	 * Package protected constructor.
	 */
	PageBase() {
	}

	/**
	 * Copy constructor.
	 */
	public PageBase(PageBase i, EvalContext copyinfo) {
		super(i, copyinfo);
	}

	@Override
	public Copyable newInstance(EvalContext copyinfo) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy(CellSink i, EvalContext copyinfo) {
		PageBase copyable = (PageBase) i;
		// Overlay and active are copied before the base state; a missing overlay stays null.
		this.overlay = (ChildDrawingObject) CopyUtil.copyOrNull((CellSink) copyable.overlay, copyinfo);
		this.active = copyable.active;
		super.copy(i, copyinfo);
	}

	// information.....................................................................

	/**
	 * Returns the start row.
	 * 
	 * @return the row.
	 */
	public abstract int getFillPattern();

	/**
	 * Returns the end row.
	 * 
	 * @return the row.
	 */
	public abstract int getBorderStyle();

	/**
	 * Returns the start column.
	 * 
	 * @return the column.
	 */
	public abstract int getFillColor();

	/**
	 * Returns the level.
	 * 
	 * @return the level.
	 */
	public abstract int getSecondaryColor();

	/**
	 * Returns the note associated to the cell.
	 * 
	 * @return the note or null.
	 */
	public abstract CellStyle getStyle();

	/**
	 * Returns the model.
	 * 
	 * @return the chart.
	 */
	public abstract GroupDrawingObject getGroup();

	/**
	 * Returns the target shape.
	 * 
	 * @return the shape.
	 */
	public abstract CellBorder getBorder();

	/**
	 * Returns the current border.
	 * 
	 * @return the border.
	 */
	public abstract CellAlignment getAlignment();

	/**
	 * Returns true, if the page is read only.
	 * 
	 * @return true, if read only.
	 */
	public abstract boolean isFilled();

	/**
	 * Returns true, if interactive.
	 * 
	 * @return true, if interactive.
	 */
	public abstract boolean isPainted();

	/**
	 * Returns true, if the shape is selectable.
	 * 
	 * @return true, if selectable.
	 */
	public abstract boolean hasBorder();

	/**
	 * Transforms a format buffer.
	 * 
	 * @param f
	 *            format envelope.
	 */
	public abstract FormatBuffer appendText(FormatBuffer f);

	/**
	 * Removes the cell overlay.
	 */
	public void clearOverlay() {
		overlay = null;
	}

	/**
	 * Drops the overlay and deactivates the page, so that it shows its model again.
	 */
	public void reset() {
		clearOverlay();
		active = false;
	}

	/**
	 * Returns the cell overlay, creating it from the model if it does not
	 * exist.
	 * 
	 * @return overlay.
	 */
	public DrawingObject getOrCreateOverlay() {
		if (!hasOverlay()) {
			// The new overlay starts as a copy of the model, so later edits begin from the model
			// state.
			overlay = new ChildDrawingObject(getOrigin(), (short) 1);
			overlay.copyFrom(getGroup());
		}
		return overlay;
	}

	/**
	 * Returns true, if there is an active cell overlay.
	 * 
	 * @return true, if there is an active cell overlay.
	 */
	public final boolean hasOverlay() {
		return overlay != null;
	}

	/**
	 * Returns the active view.
	 * 
	 * @return active view.
	 */
	public DrawingObject getActiveView() {
		return resolveView();
	}

	/**
	 * Returns the overlay, if one exists, else the model.
	 * 
	 * @return active view.
	 */
	public DrawingObject resolveView() {
		// Every view lookup prefers the overlay.
		return (hasOverlay()) ? overlay : getGroup();
	}

	/**
	 * Returns the index of this page in the model.
	 * 
	 * @return the index.
	 */
	public int getIndex() {
		return getGroup().children.indexOf(this);
	}

	/**
	 * Returns the page info.
	 * 
	 * @return the format.
	 */
	public CellFormat2 getPageInfo() {
		return getGroup().getFormat();
	}

	/**
	 * Returns true, if active without an overlay.
	 * 
	 * @return true, if active without an overlay.
	 */
	public boolean needsRepaint() {
		// True only for active pages that show the model itself.
		return active && !hasOverlay();
	}

	/**
	 * Returns true, if the page is active.
	 * 
	 * @return true, if active.
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * Passes the list to the overlay.
	 * 
	 * @param targetView
	 *            target view.
	 */
	void applyFormat(TrialSortedList targetView) {
		// Each overlay operation below does nothing when there is no overlay.
		if (hasOverlay()) {
			overlay.collectCell(targetView);
		}
	}

	void invalidate() {
		if (hasOverlay()) {
			overlay.fixAspect();
		}
	}

	void commitOverlay() {
		if (hasOverlay()) {
			overlay.resetCell();
		}
	}

	/**
	 * Resets overlay to model view.
	 */
	void resetOverlay() {
		clearOverlay();
	}

	void finishDrawing() {
		if (hasOverlay()) {
			overlay.flush();
		}
	}

	// helper..........................................................................

	/**
	 * Returns the anchor of the model.
	 * 
	 * @return the anchor.
	 */
	CellEnvironment getOrigin() {
		return getGroup().getOwner();
	}

	/**
	 * Drops the overlay and activates the page.
	 */
	void activate() {
		// Activation always drops the overlay, so the page starts from the model.
		clearOverlay();
		active = true;
	}

	/**
	 * Updates the overlay from the cell.
	 */
	void updateOverlay(final ChartModel cell, final boolean existingOnly) {
		// only update if active
		if (isActive()) {
			// skip update if only an existing overlay may be updated and none exists.
			if (!existingOnly || hasOverlay()) {
				// Creates the overlay from the model when none exists, then reads the cell into
				// it.
				DrawingObject view = getOrCreateOverlay();

				view.readCell(cell);

				// delete overlay if same as model
				if (view.matchesCell(getGroup())) {
					// An overlay equal to the model is dropped, so hasOverlay means the overlay
					// differs from the model.
					clearOverlay();
				}
			}
		} else {
			// delete overlay
			clearOverlay();
		}
	}

	/**
	 * Creates a listener for the anchor.
	 * 
	 * @param anchor
	 *            anchor.
	 */
	public CellValue2 createHook(CellAnchor anchor) {
		return new PageListener(anchor);
	}

	public class PageListener extends DrawingObject.DrawingObjectProxy implements
		CellValue2 {
		/**
		 * Constructor to listen on anchor.
		 */
		private PageListener(CellAnchor anchor) {
			// The view is chosen once, when the listener is made: the overlay if one exists then,
			// else the model.
			super(PageBase.this.resolveView(), anchor);
		}

		/**
		 * Sets the active value.
		 * 
		 * @param activation
		 *            true, if activated.
		 */
		public void setActive(boolean activation) {
			// Sets the flag directly, unlike activate, so an existing overlay is kept.
			PageBase.this.active = activation;
		}

		/**
		 * Returns true, if the page is active.
		 */
		@Override
		public boolean isActive() {
			return PageBase.this.isActive();
		}

		/**
		 * Returns true, if the page is showing an overlay.
		 */
		@Override
		public boolean hasOverlay() {
			return PageBase.this.hasOverlay();
		}

		/**
		 * Returns the page container.
		 * 
		 * @return the container.
		 */
		public PageBase getPageBase() {
			return PageBase.this;
		}
	}
}
