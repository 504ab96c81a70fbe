package com.mirafen;

/**
 * A cell address of the public API: 0-based row and column, and the sheet index (-1 when the
 * address is not bound to a sheet).
 */
public class CellRef {

	private final int row;
	private final int col;
	private final int sheet;

	public CellRef(int row, int col) {
		this(row, col, -1);
	}

	public CellRef(int row, int col, int sheet) {
		this.row = row;
		this.col = col;
		this.sheet = sheet;
	}

	public int getRow() {
		return row;
	}

	public int getCol() {
		return col;
	}

	public int getSheet() {
		return sheet;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CellRef)) {
			return false;
		}
		CellRef other = (CellRef) o;
		return row == other.row && col == other.col && sheet == other.sheet;
	}

	@Override
	public int hashCode() {
		return (sheet * 31 + row) * 16411 + col;
	}

	/** A1 form, e.g. row 0 column 27 gives AB1. */
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (int c = col + 1; c > 0; c = (c - 1) / 26) {
			s.insert(0, (char) ('A' + (c - 1) % 26));
		}
		return s.append(row + 1).toString();
	}
}
