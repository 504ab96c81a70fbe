package com.mirafen.sheet;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.ui.ComponentBase;

import java.awt.Point;
import java.util.ArrayList;

/**
 * The list of a drop-down control (a list box or validation list on the sheet): its items, the
 * selected item and the part shown in the pop-up. Rows are ROW_HEIGHT pixels high.
 */
public class PopupList {

	/** Height of one row in pixels. */
	public static final int ROW_HEIGHT = 13;

	/** Rows shown before the list scrolls. */
	public static final int VISIBLE_ROWS = 8;

	private final State state;
	private final Handler handler;

	public PopupList(State state, Handler handler) {
		this.state = state;
		this.handler = handler;
	}

	public State getState() {
		return state;
	}

	public Handler getHandler() {
		return handler;
	}

	/** The items of the list and what is selected; lives while the pop-up is open. */
	public static class State {

		private final ShapeDrawing.Control control;
		private final ComponentBase controller;
		private final ArrayList<String> items = new ArrayList<String>();
		private Handler handler;
		private boolean open = true;

		public State(ShapeDrawing.Control control, ComponentBase controller) {
			this.control = control;
			this.controller = controller;
		}

		public ShapeDrawing.Control getControl() {
			return control;
		}

		public void setHandler(Handler handler) {
			this.handler = handler;
		}

		public Handler getHandler() {
			return handler;
		}

		public void addItem(String text) {
			items.add(text);
		}

		public String getItem(int index) {
			return items.get(index);
		}

		public int getItemCount() {
			return items.size();
		}

		public int getContentHeight() {
			return items.size() * ROW_HEIGHT;
		}

		/** Height of the visible part: at most VISIBLE_ROWS rows. */
		public int getScrollHeight() {
			return Math.min(items.size(), VISIBLE_ROWS) * ROW_HEIGHT;
		}

		/** The scroll position that shows the selected item in the first visible row. */
		public Point getViewPosition() {
			int selected = control.getSelectedIndex();
			if (selected < 0)
				return new Point(0, 0);
			int firstRow = Math.min(selected, Math.max(items.size() - VISIBLE_ROWS, 0));
			return new Point(0, firstRow * ROW_HEIGHT);
		}

		/** Index of the item at a y position of the list, or -1. */
		public int indexAt(int y) {
			int index = y / ROW_HEIGHT;
			return y >= 0 && index < items.size() ? index : -1;
		}

		public boolean isOpen() {
			return open;
		}

		/** Ends the pop-up's life: a later choice is ignored. */
		public void close() {
			open = false;
		}

		/** Paints the items, the selected one inverted. */
		public void paint(AbstractCanvas canvas, int width, int height) {
			int selected = control.getSelectedIndex();
			for (int i = 0; i < items.size(); i++) {
				int y = i * ROW_HEIGHT;
				if (y > height)
					break;
				canvas.setColorPen(i == selected ? 0x316AC5 : 0xFFFFFF);
				canvas.fillRect(0, y, width, ROW_HEIGHT);
				canvas.setColorPen(i == selected ? 0xFFFFFF : 0x000000);
				char[] text = items.get(i).toCharArray();
				canvas.drawTextLine(text, 0, text.length, 2, y + ROW_HEIGHT - 3);
			}
		}

		void hide() {
			if (controller != null)
				controller.setPopupVisible(false);
		}
	}

	/** Turns a click in the list into a choice of the control. */
	public static class Handler {

		private final State state;

		public Handler(State state) {
			this.state = state;
		}

		/** Selects the item (when the list is still open) and hides the pop-up. */
		public void select(int index) {
			if (!state.isOpen() || index < 0 || index >= state.getItemCount())
				return;
			state.getControl().setSelectedIndex(index);
			state.hide();
		}
	}
}
