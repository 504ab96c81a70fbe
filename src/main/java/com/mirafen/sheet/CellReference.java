package com.mirafen.sheet;

/**
 * A cell position of a sheet (row and column, zero-based), as the autofilter keeps the first and
 * last cell of its range.
 */
public class CellReference {

	public final int row;
	public final int column;

	public CellReference(int row, int column) {
		this.row = row;
		this.column = column;
	}

	@Override
	public boolean equals(java.lang.Object other) {
		return other instanceof CellReference && ((CellReference) other).row == row
				&& ((CellReference) other).column == column;
	}

	@Override
	public int hashCode() {
		return row * 31 + column;
	}
}
