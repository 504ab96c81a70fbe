package com.mirafen;

import com.mirafen.sheet.ShapeRecord;

/**
 * A cell format of the public API: a format record that View fills from a selection and applies
 * to one.
 */
public class CellFormat {

	private final ShapeRecord format;

	public CellFormat() {
		this(new ShapeRecord());
	}

	public CellFormat(ShapeRecord format) {
		this.format = format != null ? format : new ShapeRecord();
	}

	public ShapeRecord getFormat() {
		return format;
	}

	public boolean isLocked() {
		return format.isLocked();
	}

	public void setLocked(boolean locked) {
		format.setLocked(locked);
	}

	public int getPattern() {
		return format.getFillPattern();
	}

	public void setPattern(short pattern) {
		format.setPattern(pattern);
	}
}
