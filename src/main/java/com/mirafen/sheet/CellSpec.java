package com.mirafen.sheet;

/**
 * What a source formula of a pivot sheet is resolved against: the anchor cell (null for the
 * workbook's first cell) and the formula text.
 */
public class CellSpec {

	public Cell cell;
	public String text;

	public CellSpec(Cell cell, String text) {
		this.cell = cell;
		this.text = text;
	}
}
