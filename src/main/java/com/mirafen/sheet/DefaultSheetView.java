package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Palette;
import com.mirafen.n.CellDragAction;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.Tool;
import com.mirafen.tool.ViewComponent;

/**
 * The input side of a sheet view: the dispatcher its adapter (the ComponentHost that reports the
 * pointer) is bound to. For each pointer batch it picks the tool under the pointer, a column border
 * (ColumnResizeAction) before the cells and headings (CellDragAction), and the tools change the
 * SheetHost through it.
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
	}

	private final SheetHost host;
	final ColumnResizeAction resizeTool;
	final CellDragAction selectTool;

	public DefaultSheetView(SheetHost host, ComponentHost adapter) {
		super(new Component(host, adapter));
		this.host = host;
		resizeTool = new ColumnResizeAction(this);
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

	/** The tool under the pointer: a column border first, then the cells and headings. */
	@Override
	protected boolean handleBatch(Tool[] tools) {
		boolean handled = super.handleBatch(tools);
		if (!handled) {
			handled = true;
			if (resizeTool.isSelectable())
				tools[0] = resizeTool;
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
