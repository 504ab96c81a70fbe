package com.mirafen.sheet;

import com.mirafen.core.CellValue;

/**
 * A value computed over a range (its sum, minimum or maximum) kept with the book revision it was
 * computed at, so it is used only while the book has not changed.
 */
public class CachedValue extends CellValue {

	private int revision = -1;

	public void store(CellValue value, int revision) {
		assign(value);
		this.revision = revision;
	}

	public boolean isValidAt(int revision) {
		return this.revision == revision;
	}

	public void invalidate() {
		revision = -1;
	}
}
