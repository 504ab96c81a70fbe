package com.mirafen.sheet;

/**
 * Where a stored cell was made: its sheet and position, and the formula reference a formula cell
 * was entered with (kept so the formula can be shown as it was typed).
 */
public class CellEntry {

	public final Cell sheet;
	public final int row;
	public final int col;
	private FormulaRef formulaRef;

	public CellEntry(Cell sheet, int row, int col) {
		this.sheet = sheet;
		this.row = row;
		this.col = col;
	}

	public FormulaRef getFormulaRef() {
		return formulaRef;
	}

	public void setFormulaRef(FormulaRef ref) {
		this.formulaRef = ref;
	}
}
