package com.mirafen.sheet;

import com.mirafen.core.CellValue;

/**
 * A rectangular block of values (core.CellGrid), as the formula engine builds it from cells.
 */
public interface Grid {

	int getHeight();

	int getWidth();

	CellValue getCell(int row, int col);
}
