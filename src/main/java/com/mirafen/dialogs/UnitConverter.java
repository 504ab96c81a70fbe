package com.mirafen.dialogs;

/**
 * Converts between twips (1/1440 inch) and column widths in 1/256 of a character, with a
 * character 7 pixels (105 twips at 96 dpi) wide, the width the sheet view draws columns with.
 */
final class UnitConverter {

	/** Twips in one character. */
	static final int CHAR_TWIPS = 105;

	private UnitConverter() {
	}

	/** Twips to 1/256 of a character, rounded. */
	static int twipsToCharWidth(int twips) {
		return (int) Math.round(twips * 256.0 / CHAR_TWIPS);
	}

	/** 1/256 of a character to twips, rounded. */
	static int charWidthToTwips(int width) {
		return (int) Math.round(width * (double) CHAR_TWIPS / 256.0);
	}
}
