package com.mirafen.sheet;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.TextBuffer;

/**
 * The copy helpers of CopyUtil for sheet objects, and the A1 text of cell references and
 * ranges (rows and columns zero-based here, one-based and lettered in the text).
 */
public class ObjectCopier extends CopyUtil {

	/** The last row and column index of a sheet. */
	private static final int LAST_ROW = 1048575;
	private static final int LAST_COL = 16383;

	protected ObjectCopier() {
	}

	/**
	 * Checks that the rows (top, bottom) and columns (left, right) lie on the sheet.
	 *
	 * @throws IllegalArgumentException if they do not
	 */
	public static void validate(int top, int left, int bottom, int right) {
		if (top < 0 || bottom < 0 || top > LAST_ROW || bottom > LAST_ROW) {
			throw new IllegalArgumentException("row out of range: " + top + ".." + bottom);
		}
		if (left < 0 || right < 0 || left > LAST_COL || right > LAST_COL) {
			throw new IllegalArgumentException("column out of range: " + left + ".." + right);
		}
	}

	private static void appendColumn(int col, TextBuffer out) {
		char[] letters = new char[4];
		int n = 0;
		for (int c = col + 1; c > 0; c = (c - 1) / 26) {
			letters[n++] = (char) ('A' + (c - 1) % 26);
		}
		while (n > 0) {
			out.appendChar(letters[--n]);
		}
	}

	/**
	 * Appends the A1 reference of a cell, with '$' before the absolute parts: (0, 0, true,
	 * true) gives "$A$1".
	 */
	public static void writeReference(int row, int col, boolean absRow, boolean absCol, TextBuffer out) {
		if (absCol) {
			out.appendChar('$');
		}
		appendColumn(col, out);
		if (absRow) {
			out.appendChar('$');
		}
		out.appendInt(row + 1);
	}

	public static void formatAddress(int row, int col, boolean absRow, boolean absCol, TextBuffer out) {
		writeReference(row, col, absRow, absCol, out);
	}

	/**
	 * Appends the A1 text of a range: one cell as "A1", otherwise "A1:B2". With wholeLines,
	 * a range over all rows is written as columns ("A:B") and one over all columns as rows
	 * ("1:2").
	 */
	public static void renderArea(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
			boolean absRow2, boolean absCol2, boolean wholeLines, TextBuffer out) {
		if (wholeLines && row1 == 0 && row2 == LAST_ROW) {
			if (absCol1)
				out.appendChar('$');
			appendColumn(col1, out);
			out.appendChar(':');
			if (absCol2)
				out.appendChar('$');
			appendColumn(col2, out);
			return;
		}
		if (wholeLines && col1 == 0 && col2 == LAST_COL) {
			if (absRow1)
				out.appendChar('$');
			out.appendInt(row1 + 1);
			out.appendChar(':');
			if (absRow2)
				out.appendChar('$');
			out.appendInt(row2 + 1);
			return;
		}
		writeReference(row1, col1, absRow1, absCol1, out);
		if (row1 != row2 || col1 != col2 || absRow1 != absRow2 || absCol1 != absCol2) {
			out.appendChar(':');
			writeReference(row2, col2, absRow2, absCol2, out);
		}
	}

	public static void formatRange(int row1, int col1, int row2, int col2, boolean absRow1, boolean absCol1,
			boolean absRow2, boolean absCol2, boolean wholeLines, TextBuffer out) {
		renderArea(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, wholeLines, out);
	}

	/**
	 * As formatRange, after the sheet name and '!' (the name quoted when it holds other chars
	 * than letters, digits, '_' and '.').
	 */
	public static void formatRange(Cell sheet, int row1, int col1, int row2, int col2, boolean absRow1,
			boolean absCol1, boolean absRow2, boolean absCol2, boolean wholeLines, TextBuffer out) {
		String name = sheet.getName();
		boolean quote = name.length() == 0 || Character.isDigit(name.charAt(0));
		for (int i = 0; i < name.length() && !quote; i++) {
			char c = name.charAt(i);
			quote = !(Character.isLetterOrDigit(c) || c == '_' || c == '.');
		}
		if (quote) {
			out.appendChar('\'');
			for (int i = 0; i < name.length(); i++) {
				char c = name.charAt(i);
				out.appendChar(c);
				if (c == '\'') {
					out.appendChar('\'');
				}
			}
			out.appendChar('\'');
		} else {
			out.appendString(name);
		}
		out.appendChar('!');
		renderArea(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, wholeLines, out);
	}
}
