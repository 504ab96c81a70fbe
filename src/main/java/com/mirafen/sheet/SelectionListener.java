package com.mirafen.sheet;

import com.mirafen.CellModifyEvent;
import com.mirafen.core.TextBuffer;

/**
 * Told by a sheet view and its workbook about editing and recalculation. The fire* methods that
 * return a boolean return whether the action is canceled, starting from the value passed in.
 */
public interface SelectionListener {

	/** Editing of a cell starts with the text in entry, which the listener may change. */
	boolean fireStartEdit(TextBuffer entry, boolean canceled);

	/** Editing ends with the text in entry, which the listener may change. */
	boolean fireEndEdit(TextBuffer entry, boolean canceled);

	void fireCancelEdit();

	/**
	 * An entry failed validation; returns the action to take (the action passed in unless the
	 * listener changes it).
	 */
	short fireValidationFailed(Cell sheet, int row, int col, short action, TextBuffer entry, TextBuffer message);

	boolean fireStartCellModify(CellModifyEvent.ModifyAction action, int row1, int col1, int row2, int col2,
			int oldRow1, int oldCol1, int oldRow2, int oldCol2, int movedRow, int movedCol);

	void fireEndCellModify(CellModifyEvent.ModifyAction action, int row1, int col1, int row2, int col2,
			int oldRow1, int oldCol1, int oldRow2, int oldCol2, int movedRow, int movedCol);

	void fireStartRecalc();

	void fireEndRecalc(boolean interrupted);

	/** A cell was recalculated. */
	void onCellRecalc();
}
