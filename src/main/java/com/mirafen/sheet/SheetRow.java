package com.mirafen.sheet;

/**
 * A stored row of a sheet (sheet.Cell.rowAt): its cells by column and its index.
 */
public class SheetRow extends CellRow {

	int index;

	SheetRow(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public int colCount() {
		return size;
	}

	public int lastCol() {
		return size - 1;
	}

	public int getLastColumn() {
		return size - 1;
	}

	public CellData cellAt(int col) {
		return getCell(col);
	}
}
