package com.mirafen.sheet;

import com.mirafen.core.CellValue;

/**
 * A value that belongs to one sheet (an element of a per-sheet array of results).
 */
public class SheetValue extends CellValue {

	public Cell sheet;

	public SheetValue() {
	}

	public SheetValue(Cell sheet, CellValue value) {
		this.sheet = sheet;
		if (value != null) {
			assign(value);
		}
	}
}
