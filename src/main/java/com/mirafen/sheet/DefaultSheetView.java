package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.GRObjectPos;
import com.mirafen.border.Palette;
import com.mirafen.n.CellDragAction;
import com.mirafen.n.pivot.FilterAction;
import com.mirafen.n.pivot.FilterItem;
import com.mirafen.n.pivot.PivotTable;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.Tool;
import com.mirafen.tool.ViewComponent;
import com.mirafen.ui2.ModelEvent;
import com.mirafen.ui2.ScrollBarComponent;

import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JScrollBar;

/**
 * The input side of a sheet view: the dispatcher its adapter (the ComponentHost that reports the
 * pointer) is bound to. For each pointer batch it picks the tool under the pointer: the context
 * menu for a right press (ContextMenuAction), a column or row border (ColumnResizeAction), an AutoFilter
 * button (FilterButtonAction), an object or a hyperlink (ClickAction), then the cells and headings
 * (CellDragAction); the tools change the SheetHost through it.
 */
public class DefaultSheetView extends SheetView {

	/** The component the dispatcher works on; its host is the view's adapter. */
	static class Component extends ViewComponent {
		private final SheetHost sheet;

		Component(SheetHost sheet, ComponentHost host) {
			super(null, host);
			this.sheet = sheet;
		}

		@Override
		public Palette getDrawer() {
			return sheet.getColorTable();
		}

		/** A scroll bar of the view moved: the view scrolls to its value, the first row (column) in sight. */
		@Override
		public void onKey(ScrollBarComponent bar, int code) {
			JScrollBar b = (JScrollBar) bar;
			boolean vertical = b.getOrientation() == JScrollBar.VERTICAL;
			if (b.getValue() != (vertical ? sheet.getTopRow() : sheet.getLeftCol()))
				sheet.setOrigin(vertical ? b.getValue() : sheet.getTopRow(), vertical ? sheet.getLeftCol() : b.getValue());
		}

		/** The view has no editor model to hold while a scroll bar tells it of a move. */
		@Override
		public void syncModel() {
		}

		@Override
		public void flushModel() {
		}
	}

	/**
	 * Clicks on what the sheet holds: a drawing object (the object listeners hear of it) and a
	 * hyperlink (the hyperlink listeners hear of it, then the View follows the link).
	 */
	final class ClickAction extends SheetCellObject {
		private Object hit;

		ClickAction() {
			super(DefaultSheetView.this, (short) 0, false);
		}

		/** Finds the object (the topmost) or else the hyperlink under the pointer. */
		@Override
		public boolean isSelectable() {
			hit = null;
			Pane pane = host.getPane(host.findPane(getX(), getY()), 127);
			int c = pane.columns.itemAt(getX()), r = pane.rows.itemAt(getY());
			if (!super.isSelectable() || c < 0 || r < 0)
				return false;
			HeaderLayout.Item column = pane.columns.items[c], row = pane.rows.items[r];
			// the pointer in cell units, as an object's position is given
			double x = column.index + (getX() - column.position) / (double) column.getSize();
			double y = row.index + (getY() - row.position) / (double) row.getSize();
			BookModel model = host.getModel();
			for (GRObject o = model != null ? model.getFirstObject() : null; o != null; o = o.getNextObject()) {
				GRObjectPos p = o.getPos();
				if (p != null && x >= p.getX1() && x <= p.getX2() && y >= p.getY1() && y <= p.getY2())
					hit = o;
			}
			if (hit == null) {
				List<HyperlinkRecord> links = host.getCell().getHyperlinks(row.index, column.index, row.index, column.index);
				if (!links.isEmpty())
					hit = links.get(links.size() - 1);
			}
			return hit != null;
		}

		@Override
		public boolean commit() {
			if (hit instanceof GRObject) {
				host.fireObjectClicked((GRObject) hit);
			} else if (hit instanceof HyperlinkRecord) {
				HyperlinkRecord link = (HyperlinkRecord) hit;
				host.fireHyperlink(link.getType() == 0 ? link.getLocation() : link.getAddress(), link.getType());
			}
			return true;
		}
	}

	/**
	 * A press on the AutoFilter button of a filter's heading cell (its right end, as wide as the
	 * row is high): the view's UI listeners hear of it as a FILTER_BUTTON event, whose source names
	 * the filter (the View's default listener opens the filter list).
	 */
	final class FilterButtonAction extends SheetCellObject {
		private FilterItem item;

		FilterButtonAction() {
			super(DefaultSheetView.this, DefaultSheetView.this, (short) 0, false, TextShape.FILTER_BUTTON);
		}

		@Override
		public boolean isSelectable() {
			item = null;
			if (!super.isSelectable())
				return false;
			Pane pane = host.getPane(host.findPane(getX(), getY()), 127);
			int c = pane.columns.itemAt(getX()), r = pane.rows.itemAt(getY());
			if (c < 0 || r < 0)
				return false;
			HeaderLayout.Item column = pane.columns.items[c], row = pane.rows.items[r];
			if (getX() < column.position + column.getSize() - Math.min(row.getSize(), column.getSize()))
				return false;
			PivotTable filter = host.getCell().getPivotTable();
			for (int i = 0; i < filter.getItemCount(); i++) {
				FilterItem f = filter.getItem(i);
				if (f.getRow() == row.index && f.getColumnIndex() == column.index)
					item = f;
			}
			return item != null;
		}

		@Override
		protected ModelEvent createUpdate(ModelEvent.EventType type) {
			final FilterItem filterItem = item;
			ShapeDrawing.Element button = new ShapeDrawing.Element() {
				public Object getData() {
					return new ShapeDrawing.ElementData(new FilterAction(filterItem,
							new ShapeDrawing.ControlEvent(filterItem.getShape(), null, host.getOwner())));
				}
			};
			return new TextShape(button, type, getModeType(), getX(), getY(), getCellRange());
		}

		/** The listeners open the filter list (modal); the rows it hid or showed are repainted. */
		@Override
		public boolean commit() {
			boolean consumed = super.commit();
			host.refresh();
			return consumed;
		}

		/** The press opened the list; the release tells nothing more. */
		@Override
		public boolean canLeave() {
			return true;
		}
	}

	/**
	 * A right press on the sheet: the view's UI listeners hear of it as a CONTEXT_MENU value event
	 * at the pointer (the View's default listener shows the context menu there).
	 */
	final class ContextMenuAction extends SheetCellObject {
		ContextMenuAction() {
			super(DefaultSheetView.this, DefaultSheetView.this, (short) 0, false, TextShape.CONTEXT_MENU);
		}

		@Override
		public boolean isSelectable() {
			return getSelectionType() == 3 && super.isSelectable();
		}

		/** The event gives the pointer in the panel, where the menu is shown. */
		@Override
		protected ModelEvent createUpdate(ModelEvent.EventType type) {
			return new ModelEvent(getOwner(), type, getModeType(), getX(), getY() + host.getAdapter().getSheetTop(),
					getCellRange());
		}

		@Override
		public boolean canLeave() {
			return true;
		}
	}

	private final SheetHost host;
	final ContextMenuAction menuTool;
	final ColumnResizeAction resizeTool, rowResizeTool;
	final FilterButtonAction filterTool;
	final ClickAction clickTool;
	final CellDragAction selectTool;

	public DefaultSheetView(SheetHost host, ComponentHost adapter) {
		super(new Component(host, adapter));
		this.host = host;
		menuTool = new ContextMenuAction();
		resizeTool = new ColumnResizeAction(this);
		rowResizeTool = new ColumnResizeAction(this, true);
		filterTool = new FilterButtonAction();
		clickTool = new ClickAction();
		selectTool = new CellDragAction(this, (short) 22, true);
		adapter.bind(getSheet(), this);
	}

	@Override
	public Object getModel() {
		return host;
	}

	@Override
	public SheetHost getSheetHost() {
		return host;
	}

	/**
	 * The tool under the pointer: the context menu for a right press, a column or row border, then an
	 * AutoFilter button, an object or a hyperlink, then the cells and headings.
	 */
	@Override
	protected boolean handleBatch(Tool[] tools) {
		boolean handled = super.handleBatch(tools);
		if (!handled) {
			handled = true;
			if (menuTool.isSelectable())
				tools[0] = menuTool;
			else if (resizeTool.isSelectable())
				tools[0] = resizeTool;
			else if (rowResizeTool.isSelectable())
				tools[0] = rowResizeTool;
			else if (filterTool.isSelectable())
				tools[0] = filterTool;
			else if (clickTool.isSelectable())
				tools[0] = clickTool;
			else if (selectTool.isSelectable())
				tools[0] = selectTool;
			else
				handled = false;
		}
		return handled;
	}

	@Override
	public SheetCommands getCommands() {
		return host.getCommands();
	}

	/** The view keeps no records of its own. */
	@Override
	public RecordList getCells() {
		return null;
	}

	@Override
	public void select(boolean rows, boolean all, boolean extend, int index, Object range) {
		Command c = host.getSelection();
		if (all)
			c.selectAll(extend);
		else if (rows)
			c.selectRows(extend);
		else
			c.selectColumns(extend);
		host.fireSelectionChanged();
		host.refresh();
	}

	@Override
	public void commitEdit(boolean apply) throws CellException {
		if (!host.isEditing())
			return;
		BookModel model = host.getModel();
		if (!apply)
			host.cancelEdit();
		else if (model != null)
			model.endEdit();
		else
			host.endCellEdit();
	}

	@Override
	public boolean isResizeLocked() {
		return host.getModel() != null && !host.getModel().isAllowResize();
	}

	@Override
	public boolean isUndoEnabled() {
		return true;
	}

	@Override
	public void addUndo(UndoableAction action) {
		host.addUndo(action);
	}

	@Override
	public boolean isBusy() {
		return false;
	}

	@Override
	public boolean isEditMode() {
		return host.isEditing();
	}

	/** Ctrl held: a press adds a range to the selection. */
	@Override
	public boolean isExtendMode() {
		return getTracker().isMovable();
	}

	/** Shift held: a press extends the selection from its anchor. */
	@Override
	public boolean isAddMode() {
		return getTracker().isTransparent();
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isProtectedView() {
		return false;
	}

	/**
	 * A key on the sheet: an arrow moves the active cell to the next shown row or column (with Shift
	 * the selection's end away from its anchor moves, as a drag does), Tab right (Shift+Tab left),
	 * Enter down, hidden rows and columns passed over; each
	 * only where the model allows it (setAllowArrows, setAllowTabs, setEnterMovesDown). The view
	 * scrolls to keep the cell moved to in sight. False for other keys.
	 */
	public boolean moveByKey(int code, boolean shift) {
		BookModel model = host.getModel();
		boolean tab = code == KeyEvent.VK_TAB, enter = code == KeyEvent.VK_ENTER;
		int rows = code == KeyEvent.VK_DOWN || enter ? 1 : code == KeyEvent.VK_UP ? -1 : 0;
		int cols = code == KeyEvent.VK_RIGHT || tab && !shift ? 1 : code == KeyEvent.VK_LEFT || tab ? -1 : 0;
		if (model == null || rows == 0 && cols == 0
				|| !(tab ? model.isAllowTabs() : enter ? model.isEnterMovesDown() : model.isAllowArrows()))
			return false;
		Command c = host.getSelection();
		if (shift && !tab && !enter && c.getRangeCount() > 0) {
			// CellRange keeps rows in left/right and columns in top/bottom
			RangeBase r = c.getRange(c.getCurrentIndex());
			int row = r.getLeft() == c.anchor.row ? r.getRight() : r.getLeft();
			int col = r.getTop() == c.anchor.col ? r.getBottom() : r.getTop();
			col = shown(host.getCell().columnAxis, col, cols);
			row = shown(host.getCell().rowAxis, row, rows);
			setActiveCell(col, row, true);
			host.scrollToCell(row, col);
		} else {
			int row = shown(host.getCell().rowAxis, c.getRow(), rows);
			int col = shown(host.getCell().columnAxis, c.getCol(), cols);
			host.setSelection(col, row, col, row, col, row, col, row, true);
			host.scrollToCell(row, col);
		}
		return true;
	}

	/** The shown row (column) next after index (step 1) or before it (-1); index for step 0 or where none is shown. */
	private static int shown(Cell.Axis axis, int index, int step) {
		if (step == 0)
			return index;
		axis.seek(axis.toOffset(index + Math.max(step, 0), 0) + Math.min(step, 0));
		return axis.isHidden(axis.index) ? index : axis.index;
	}

	/**
	 * Drags the selection: the current range runs from the anchor to col, row (whole rows or
	 * columns stay whole); the active cell stays at the anchor.
	 */
	@Override
	public void setActiveCell(int col, int row, boolean scroll) {
		Command c = host.getSelection();
		if (c.getRangeCount() == 0)
			return;
		RangeBase current = c.getRange(c.getCurrentIndex());
		// CellRange keeps rows in left/right (setColumnSpan) and columns in top/bottom (setRowSpan)
		boolean wholeColumns = current.spansAllColumns(), wholeRows = current.spansAllRows();
		c.extendSelection(col, row);
		CellRange r = (CellRange) c.getRange(c.getCurrentIndex());
		if (wholeColumns)
			r.setColumnSpan(0, Cell.MAX_ROWS - 1);
		if (wholeRows)
			r.setRowSpan(0, Cell.MAX_COLUMNS - 1);
		host.fireSelectionChanged();
		host.refresh();
	}
}
