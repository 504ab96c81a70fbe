package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.tool.ViewComponent;

/**
 * The interactive side of a sheet view that its tools (fill, resize, drag) work through: the
 * view, its commands and records, the selection, the pending edit and the undo history.
 */
public abstract class SheetView extends ToolHost {

	protected SheetView(ViewComponent component) {
		super(component);
	}

	public abstract SheetHost getSheetHost();

	public abstract SheetCommands getCommands();

	/** The records of the active sheet. */
	public abstract RecordList getCells();

	/**
	 * Changes the selection: rows and/or columns whole, extending or not, from the given index;
	 * the last argument is the range to select (null: everything the flags say).
	 */
	public abstract void select(boolean rows, boolean all, boolean extend, int index, Object range);

	/** Enters (apply) or drops the pending in-cell edit. */
	public abstract void commitEdit(boolean apply) throws CellException;

	/** True while column widths and row heights may not be changed by dragging. */
	public abstract boolean isResizeLocked();

	public abstract boolean isUndoEnabled();

	public abstract void addUndo(UndoableAction action);

	/** True while the view is busy (a drag, a recalculation) and takes no new gesture. */
	public abstract boolean isBusy();

	/** True while a cell is being edited. */
	public abstract boolean isEditMode();

	/** Extend mode (F8): a press extends the selection from its anchor. */
	public abstract boolean isExtendMode();

	/** Add mode (Shift+F8): a press adds to the selection. */
	public abstract boolean isAddMode();

	/** True when the view's workbook may not be changed. */
	public abstract boolean isReadOnly();

	/** True when the workbook is shown in protected view (opened from an unsafe place). */
	public abstract boolean isProtectedView();

	/** Moves the active cell; scroll makes it visible. */
	public abstract void setActiveCell(int col, int row, boolean scroll);
}
