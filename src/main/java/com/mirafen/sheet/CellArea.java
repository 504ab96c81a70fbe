package com.mirafen.sheet;

/**
 * A block of cells given by its corners (a conditional format area, the area of a parsed
 * reference): rows firstRow..lastRow (row1..row2), columns firstCol..lastCol (col1..col2). As a
 * CellRange it keeps rows in left/right and columns in top/bottom.
 */
public class CellArea extends CellRange {

	/** Written as a range (A1:B2) rather than as one cell. */
	boolean range;

	public CellArea(int firstRow, int firstCol, int lastRow, int lastCol) {
		super(Math.min(firstRow, lastRow), Math.min(firstCol, lastCol), Math.max(firstRow, lastRow),
				Math.max(firstCol, lastCol));
	}

	public int getRow1() {
		return getLeft();
	}

	public int getCol1() {
		return getTop();
	}

	public int getRow2() {
		return getRight();
	}

	public int getCol2() {
		return getBottom();
	}

	public boolean isRange() {
		return range || !isSingleCell();
	}

	public void setRange(boolean range) {
		this.range = range;
	}

	public boolean contains(int row, int col) {
		return row >= getLeft() && row <= getRight() && col >= getTop() && col <= getBottom();
	}
}
