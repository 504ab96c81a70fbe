package com.mirafen.sheet;

import com.mirafen.border.PaletteColor;
import com.mirafen.border.TextStyle;

/**
 * The look of a cell: its font and its fill (pattern 0 is no fill).
 */
public class Shape {

	public TextStyle font;
	public int fillPattern;
	public PaletteColor fillColor = new PaletteColor(64);
	public PaletteColor patternColor = new PaletteColor(65);

	public TextStyle getFont() {
		return font;
	}

	public void setFont(TextStyle font) {
		this.font = font;
	}

	public int getFillPattern() {
		return fillPattern;
	}
}
