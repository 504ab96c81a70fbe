package com.mirafen.sheet;

/**
 * A book-level formula outside the cells (a defined name's value and the like) that the
 * calculator evaluates: the formula, its last result cell, and its calculation state.
 */
public class CellSlot {

	final Workbook book;
	FormulaHandle formula;
	/** The last result. */
	public com.mirafen.formula.Cell cell;
	int state;
	int flag;
	int revision;

	CellSlot(Workbook book, FormulaHandle formula) {
		this.book = book;
		this.formula = formula;
		this.revision = book.revision;
	}

	public FormulaHandle getFormula() {
		return formula;
	}

	public void setFormula(FormulaHandle formula) {
		this.formula = formula;
		this.revision = ++book.revision;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public int getRevision() {
		return revision;
	}
}
