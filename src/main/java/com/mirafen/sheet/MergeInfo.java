package com.mirafen.sheet;

/**
 * A merged area: the block from row, col to endRow, endCol shown as one cell, the top-left one.
 */
public class MergeInfo {

	int row;
	int col;
	int endRow;
	int endCol;

	public MergeInfo(int row, int col, int endRow, int endCol) {
		this.row = row;
		this.col = col;
		this.endRow = endRow;
		this.endCol = endCol;
	}

	public boolean isMerged() {
		return endRow > row || endCol > col;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getEndRow() {
		return endRow;
	}

	public int getEndCol() {
		return endCol;
	}

	public boolean contains(int r, int c) {
		return r >= row && r <= endRow && c >= col && c <= endCol;
	}
}
