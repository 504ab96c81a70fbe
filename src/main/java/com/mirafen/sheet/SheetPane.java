package com.mirafen.sheet;

import com.mirafen.Panel;
import com.mirafen.border.Rect;
import com.mirafen.undo.UndoSupport;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A pane of a sheet view as the objects drawn on it see it: its bounds, the selected range, and
 * the undo session that changes made on it (resizing a drop-down) go into.
 */
public class SheetPane {

	/** The buttons and modifier keys held down on the view (InputEvent's ..._DOWN_MASK bits). */
	public static class Input {
		private int mask;

		public boolean isPressed(int bits) {
			return (mask & bits) == bits;
		}

		void update(InputEvent e) {
			mask = e.getModifiersEx();
		}
	}

	/** The component side of a pane: it follows the input on the view's panel. */
	public static class Host {
		public final Input input = new Input();

		/** Starts following the mouse and keys on the panel. */
		public void listenTo(Panel panel) {
			MouseAdapter mouse = new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					input.update(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					input.update(e);
				}

				@Override
				public void mouseDragged(MouseEvent e) {
					input.update(e);
				}
			};
			panel.addMouseListener(mouse);
			panel.addMouseMotionListener(mouse);
			panel.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					input.update(e);
				}

				@Override
				public void keyReleased(KeyEvent e) {
					input.update(e);
				}
			});
		}
	}

	/** What an object on the pane is shown through: the pane, its host, and whether it is shown. */
	public static class View {
		public final SheetPane owner;
		public final Host host;
		/** False while a drag on the object runs; refresh shows it again. */
		public boolean active = true;

		public View(SheetPane owner, Host host) {
			this.owner = owner;
			this.host = host;
		}

		public void refresh() {
			active = true;
			owner.refresh();
		}
	}

	private final SheetHost sheet;
	private final int index;
	private final UndoSupport.Session session = new UndoSupport.Session();

	public SheetPane(SheetHost sheet, int index) {
		this.sheet = sheet;
		this.index = index;
	}

	public UndoSupport.Session getSession() {
		return session;
	}

	/** The pane's bounds in the view: the cell area after the headings. */
	public Rect getBounds() {
		Pane pane = sheet.getPane(index, 127);
		return new Rect(pane.columns.start, pane.rows.start, Math.max(pane.columns.start, pane.columns.end),
				Math.max(pane.rows.start, pane.rows.end));
	}

	/** Puts the pane's bounds into out. */
	public void getBounds(Rect out) {
		out.copyFrom(getBounds());
	}

	/** The range of the selection the active cell is in. */
	public Object getSelectionRange() {
		Command c = sheet.getSelection();
		return c.getRangeCount() > 0 ? c.getRange(Math.min(c.getCurrentIndex(), c.getRangeCount() - 1)) : null;
	}

	public void refresh() {
		Panel owner = sheet.getOwner();
		if (owner != null)
			owner.repaint();
	}
}
