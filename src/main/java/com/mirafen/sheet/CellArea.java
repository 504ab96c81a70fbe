package com.mirafen.sheet;

/**
 * A block of cells: rows firstRow..lastRow, columns firstCol..lastCol (row1/col1 and row2/col2
 * name the same corners).
 */
public class CellArea {

	int firstRow;
	int firstCol;
	int lastRow;
	int lastCol;
	/** Written as a range (A1:B2) rather than as one cell. */
	boolean range;

	public CellArea(int firstRow, int firstCol, int lastRow, int lastCol) {
		this.firstRow = Math.min(firstRow, lastRow);
		this.firstCol = Math.min(firstCol, lastCol);
		this.lastRow = Math.max(firstRow, lastRow);
		this.lastCol = Math.max(firstCol, lastCol);
	}

	public int getFirstRow() {
		return firstRow;
	}

	public int getFirstCol() {
		return firstCol;
	}

	public int getLastRow() {
		return lastRow;
	}

	public int getLastCol() {
		return lastCol;
	}

	public int getRow1() {
		return firstRow;
	}

	public int getCol1() {
		return firstCol;
	}

	public int getRow2() {
		return lastRow;
	}

	public int getCol2() {
		return lastCol;
	}

	public boolean isRange() {
		return range || !isSingleCell();
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	public boolean isSingleCell() {
		return firstRow == lastRow && firstCol == lastCol;
	}

	public boolean contains(int row, int col) {
		return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CellArea)) {
			return false;
		}
		CellArea a = (CellArea) o;
		return a.firstRow == firstRow && a.firstCol == firstCol && a.lastRow == lastRow && a.lastCol == lastCol;
	}

	@Override
	public int hashCode() {
		return ((firstRow * 31 + firstCol) * 31 + lastRow) * 31 + lastCol;
	}
}
