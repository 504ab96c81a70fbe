package com.mirafen;

import java.util.EventObject;

/**
 * Sent by the View before and after cells are modified (by undo, redo or a recalculation).
 * A listener of the start event may cancel the modification.
 */
public class CellModifyEvent extends EventObject {

	/** what modifies the cells */
	public enum ModifyAction {
		UNDO, REDO, RECALC
	}

	private ModifyAction action;
	private int row1, col1, row2, col2;
	private int oldRow1, oldCol1, oldRow2, oldCol2;
	private int movedRow, movedCol;
	private boolean canceled;

	CellModifyEvent(View view, ModifyAction action, int row1, int col1, int row2, int col2, int oldRow1,
			int oldCol1, int oldRow2, int oldCol2, int movedRow, int movedCol) {
		super(view);
		this.action = action;
		this.row1 = row1;
		this.col1 = col1;
		this.row2 = row2;
		this.col2 = col2;
		this.oldRow1 = oldRow1;
		this.oldCol1 = oldCol1;
		this.oldRow2 = oldRow2;
		this.oldCol2 = oldCol2;
		this.movedRow = movedRow;
		this.movedCol = movedCol;
	}

	public ModifyAction getAction() {
		return action;
	}

	public int getRow1() {
		return row1;
	}

	public int getCol1() {
		return col1;
	}

	public int getRow2() {
		return row2;
	}

	public int getCol2() {
		return col2;
	}

	public int getOldRow1() {
		return oldRow1;
	}

	public int getOldCol1() {
		return oldCol1;
	}

	public int getOldRow2() {
		return oldRow2;
	}

	public int getOldCol2() {
		return oldCol2;
	}

	public int getMovedRow() {
		return movedRow;
	}

	public int getMovedCol() {
		return movedCol;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public void setCanceled(boolean value) {
		canceled = value;
	}
}
