package com.mirafen.sheet;

/**
 * The plain style that a pivot row manager applies to the cells of its rows: a number format and
 * the alignment flags.
 */
public class CellFormat {

	private final String numberFormat;
	private final boolean wrapped;
	private final int horizontalAlignment;

	public CellFormat(String numberFormat, boolean wrapped, int horizontalAlignment) {
		this.numberFormat = numberFormat;
		this.wrapped = wrapped;
		this.horizontalAlignment = horizontalAlignment;
	}

	public String getNumberFormat() {
		return numberFormat;
	}

	public boolean isWrapped() {
		return wrapped;
	}

	public int getHorizontalAlignment() {
		return horizontalAlignment;
	}
}
