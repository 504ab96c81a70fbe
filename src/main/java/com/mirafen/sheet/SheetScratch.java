package com.mirafen.sheet;

/**
 * Scratch storage for sheet-level work of an evaluation: a range and a cell position on a sheet.
 */
public class SheetScratch {

	public Cell sheet;
	public final CellRange range = new CellRange();
	public int row;
	public int col;

	public void set(Cell sheet, int row, int col) {
		this.sheet = sheet;
		this.row = row;
		this.col = col;
		range.setBounds(row, col, row, col);
	}

	public void clear() {
		sheet = null;
		row = col = 0;
		range.setBounds(0, 0, 0, 0);
	}
}
