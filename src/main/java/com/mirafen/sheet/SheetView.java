package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * The interactive side of a sheet view that its tools (fill, resize, drag) work through: the
 * view, its commands and records, the selection, the pending edit and the undo history.
 */
public interface SheetView {

	SheetHost getSheetHost();

	SheetCommands getCommands();

	/** The records of the active sheet. */
	RecordList getCells();

	/**
	 * Changes the selection: rows and/or columns whole, extending or not, from the given index;
	 * the last argument is the range to select (null: everything the flags say).
	 */
	void select(boolean rows, boolean all, boolean extend, int index, Object range);

	/** Enters (apply) or drops the pending in-cell edit. */
	void commitEdit(boolean apply) throws CellException;

	/** True while column widths and row heights may not be changed by dragging. */
	boolean isResizeLocked();

	boolean isUndoEnabled();

	void addUndo(UndoableAction action);
}
