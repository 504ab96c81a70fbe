package com.mirafen.sheet;

import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;

/**
 * Scratch storage an evaluation reuses: a text buffer and a value.
 */
public class ScratchState {

	public final TextBuffer text = new TextBuffer();
	public final CellValue value = new CellValue();

	public void clear() {
		text.clear();
		value.setEmpty();
	}
}
