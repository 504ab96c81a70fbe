package com.mirafen.sheet;

/**
 * The plain undoable action: undo and redo swap the workbook with the snapshot taken when the
 * action was made.
 */
public class SheetUndoAction extends UndoableAction {

	public SheetUndoAction(Workbook sheet) {
		super(sheet);
	}

	public SheetUndoAction(SheetHost view, String label) {
		super(view, label);
	}
}
