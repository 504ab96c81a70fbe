package com.mirafen.sheet;

/**
 * A row's cells as the evaluator reads them.
 */
public class CellRow extends RowData {

	/** The last column holding a cell, -1 when the row is empty. */
	public int getLastCol() {
		return size - 1;
	}
}
