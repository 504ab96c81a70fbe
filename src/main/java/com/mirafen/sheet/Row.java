package com.mirafen.sheet;

/**
 * A sheet seen as its row stores, as the calculator walks it: count() stores, each holding the
 * cells of one row by column.
 */
public interface Row {

	int count();

	CellStore getStore(int index);

	CellData getCell(int row, int col);
}
