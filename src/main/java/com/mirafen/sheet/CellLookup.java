/*
 * Parses a reference given as text, reading it piece by piece from a TokenScanner and moving the
 * scanner's pos past what it accepts. Each public parse first calls reset, then parseSheets for an
 * optional prefix, then the cell readers, the whole-line reader and, in parseReference, a name
 * lookup in the book. parseA1, parseLines, readName and parseR1C1 leave pos where they found it
 * when they fail, so the next form can be tried from the same place. Relative R1C1 parts count
 * from the base given to setBase, which is (0, 0) until it is set.
 */
package com.mirafen.sheet;

import com.mirafen.core.TokenScanner;

/**
 * Parses a reference given as text (INDIRECT): an optional sheet prefix ("Sheet1!", "'My
 * sheet'!", "Sheet1:Sheet3!"), then a cell or a range in A1 or R1C1 style, whole rows or columns
 * ("1:3", "A:C"), or a defined name.
 * The result is left in the fields: the sheets named (null when none was), the book, the area
 * or the name.
 */
public class CellLookup {

	/**
	 * Taken from the sheet passed to a parse; null when that sheet is null, and then neither a
	 * sheet prefix nor a name can be resolved.
	 */
	public Workbook book;
	/**
	 * Null when the text had no sheet prefix; for "Sheet1!A1" the first and last sheet are the
	 * same sheet.
	 */
	public Cell firstSheet;
	public Cell lastSheet;
	public DefinedName name;
	public CellArea area;
	/**
	 * The same object as area after a cell or line parse; a name parse leaves both null.
	 */
	public CellArea reference;
	/** The cell that R1C1 relative references count from. */
	private int baseRow;
	private int baseCol;

	public void setBase(int row, int col) {
		baseRow = row;
		baseCol = col;
	}

	private void reset(Cell sheet) {
		book = sheet != null ? sheet.getWorkbook() : null;
		firstSheet = lastSheet = null;
		name = null;
		area = reference = null;
	}

	/** Parses an A1-style reference or a name at the scanner's position; strict forbids names. */
	public boolean parseReference(TokenScanner scanner, Cell sheet, boolean strict) {
		reset(sheet);
		int start = scanner.pos;
		if (!parseSheets(scanner)) {
			scanner.pos = start;
			return false;
		}
		// Kept so that a cell form not ending at a word boundary is retried as a name from after
		// the prefix, not from the start.
		int afterPrefix = scanner.pos;
		int[] a = parseA1(scanner);
		if (a != null) {
			int[] b = a;
			if (scanner.pos < scanner.limit && scanner.chars[scanner.pos] == ':') {
				int colon = scanner.pos++;
				b = parseA1(scanner);
				if (b == null) {
					// A colon not followed by a cell, as in "A1:", is left unread, and the
					// reference is the single cell.
					scanner.pos = colon;
					b = a;
				}
			}
			// "B2x" reads the cell B2 but goes on with a letter, so it is rewound and tried as a
			// line and then as a name.
			if (!atWordEnd(scanner)) {
				scanner.pos = afterPrefix;
			} else {
				// b != a marks that a second corner was read, so "A1:A1" still counts as a range.
				setArea(a[0], a[1], b[0], b[1], b != a);
				return true;
			}
		} else if ((a = parseLines(scanner)) != null) {
			if (atWordEnd(scanner)) {
				setArea(a[0], a[1], a[2], a[3], true);
				return true;
			}
			scanner.pos = afterPrefix;
		}
		if (strict) {
			scanner.pos = start;
			return false;
		}
		String word = readName(scanner);
		if (word == null || book == null) {
			scanner.pos = start;
			return false;
		}
		// A name after a prefix, as in "Sheet2!Total", is looked up in that sheet's scope.
		Cell scope = firstSheet != null ? firstSheet : sheet;
		name = book.lookupName(word, scope);
		if (name == null) {
			scanner.pos = start;
			return false;
		}
		return true;
	}

	/** Parses an R1C1-style reference (R2C3, R[-1]C, R1C1:R2C2) at the scanner's position. */
	public boolean parseR1C1Reference(TokenScanner scanner, Cell sheet, boolean strict) {
		reset(sheet);
		int start = scanner.pos;
		if (!parseSheets(scanner)) {
			scanner.pos = start;
			return false;
		}
		int[] a = parseR1C1(scanner);
		if (a == null) {
			scanner.pos = start;
			return false;
		}
		int[] b = a;
		if (scanner.pos < scanner.limit && scanner.chars[scanner.pos] == ':') {
			int colon = scanner.pos++;
			b = parseR1C1(scanner);
			if (b == null) {
				scanner.pos = colon;
				b = a;
			}
		}
		// There is no name fallback here: trailing letters or digits fail the whole parse.
		if (!atWordEnd(scanner)) {
			scanner.pos = start;
			return false;
		}
		setArea(a[0], a[1], b[0], b[1], b != a);
		return true;
	}

	private void setArea(int r1, int c1, int r2, int c2, boolean isRange) {
		area = new CellArea(r1, c1, r2, c2);
		area.setRange(isRange);
		reference = area;
	}

	/** An optional "Sheet!" or "Sheet1:Sheet3!" prefix; false when a named sheet does not exist. */
	private boolean parseSheets(TokenScanner s) {
		int start = s.pos;
		String first = readSheetName(s);
		if (first == null) {
			s.pos = start;
			return true;
		}
		String last = first;
		if (s.pos < s.limit && s.chars[s.pos] == ':') {
			int save = s.pos++;
			last = readSheetName(s);
			if (last == null) {
				s.pos = save;
				last = first;
			}
		}
		// Without a following '!', what was read was a cell or a name, not a sheet, so pos goes
		// back and true means no prefix.
		if (s.pos >= s.limit || s.chars[s.pos] != '!') {
			s.pos = start;
			return true;
		}
		s.pos++;
		if (book == null) {
			return false;
		}
		firstSheet = book.sheetByName(first);
		lastSheet = book.sheetByName(last);
		// Both named sheets must exist in the book.
		return firstSheet != null && lastSheet != null;
	}

	private static String readSheetName(TokenScanner s) {
		// In a quoted name two quotes stand for one, so 'It''s' reads as It's; an unclosed quote
		// gives null with pos unmoved.
		if (s.pos < s.limit && s.chars[s.pos] == '\'') {
			StringBuilder b = new StringBuilder();
			int i = s.pos + 1;
			while (i < s.limit) {
				char c = s.chars[i];
				if (c == '\'') {
					if (i + 1 < s.limit && s.chars[i + 1] == '\'') {
						b.append('\'');
						i += 2;
						continue;
					}
					s.pos = i + 1;
					return b.toString();
				}
				b.append(c);
				i++;
			}
			return null;
		}
		return readName(s);
	}

	private static String readName(TokenScanner s) {
		int i = s.pos;
		while (i < s.limit && (Character.isLetterOrDigit(s.chars[i]) || s.chars[i] == '_' || s.chars[i] == '.'
				|| s.chars[i] == '\\')) {
			i++;
		}
		if (i == s.pos) {
			return null;
		}
		String word = new String(s.chars, s.pos, i - s.pos);
		s.pos = i;
		return word;
	}

	private static boolean atWordEnd(TokenScanner s) {
		return s.pos >= s.limit || !(Character.isLetterOrDigit(s.chars[s.pos]) || s.chars[s.pos] == '_');
	}

	/** [$]letters[$]digits as {row, col}, or null. */
	private static int[] parseA1(TokenScanner s) {
		int i = s.pos;
		if (i < s.limit && s.chars[i] == '$') {
			i++;
		}
		int col = 0;
		int letters = 0;
		// At most three letters count; in "ABCD1" the fourth letter stands where a digit must, so
		// the parse fails.
		while (i < s.limit && Character.isLetter(s.chars[i]) && s.chars[i] < 128 && letters < 3) {
			// Letters form a base-26 number with A as 1: "AB" gives 1*26+2 = 28, column index 27
			// after the final minus one.
			col = col * 26 + (Character.toUpperCase(s.chars[i]) - 'A' + 1);
			i++;
			letters++;
		}
		if (letters == 0) {
			return null;
		}
		if (i < s.limit && s.chars[i] == '$') {
			i++;
		}
		int row = 0;
		int digits = 0;
		while (i < s.limit && Character.isDigit(s.chars[i]) && digits < 8) {
			row = row * 10 + (s.chars[i] - '0');
			i++;
			digits++;
		}
		// A row of 0, as in "A0", is rejected because rows are one-based in the text.
		if (digits == 0 || row < 1 || row > Cell.MAX_ROWS || col > Cell.MAX_COLUMNS) {
			return null;
		}
		s.pos = i;
		// Returns zero-based values: "$C$5" gives {4, 2}.
		return new int[] { row - 1, col - 1 };
	}

	/** Whole rows ("1:3", "$2:$2") or columns ("A:C") as {row1, col1, row2, col2}, or null. */
	private static int[] parseLines(TokenScanner s) {
		int start = s.pos;
		int[] a = parseLine(s);
		if (a != null && s.pos < s.limit && s.chars[s.pos] == ':') {
			s.pos++;
			int[] b = parseLine(s);
			// Both ends must be the same kind, so "1:C" fails; "A:C" gives rows 0..MAX_ROWS-1 over
			// columns 0..2, and "2:4" gives rows 1..3 over every column.
			if (b != null && b[0] == a[0]) {
				return a[0] == 0 ? new int[] { a[1], 0, b[1], Cell.MAX_COLUMNS - 1 }
						: new int[] { 0, a[1], Cell.MAX_ROWS - 1, b[1] };
			}
		}
		s.pos = start;
		return null;
	}

	/** [$]digits (a row) as {0, row} or [$]letters (a column) as {1, col}, or null. */
	private static int[] parseLine(TokenScanner s) {
		int i = s.pos;
		if (i < s.limit && s.chars[i] == '$') {
			i++;
		}
		int n = 0;
		int digits = 0;
		while (i < s.limit && Character.isDigit(s.chars[i]) && digits < 8) {
			n = n * 10 + (s.chars[i++] - '0');
			digits++;
		}
		int letters = 0;
		// Letters are read only when no digit came first, so "1A" is row 1 with pos left before
		// the A.
		while (digits == 0 && i < s.limit && Character.isLetter(s.chars[i]) && s.chars[i] < 128 && letters < 3) {
			n = n * 26 + (Character.toUpperCase(s.chars[i++]) - 'A' + 1);
			letters++;
		}
		if (n < 1 || n > (digits > 0 ? Cell.MAX_ROWS : Cell.MAX_COLUMNS)) {
			return null;
		}
		s.pos = i;
		return new int[] { digits > 0 ? 0 : 1, n - 1 };
	}

	/** R[n] or Rn then C[n] or Cn as {row, col}, or null. */
	private int[] parseR1C1(TokenScanner s) {
		int save = s.pos;
		int row = part(s, 'R', baseRow);
		if (row == Integer.MIN_VALUE) {
			s.pos = save;
			return null;
		}
		int col = part(s, 'C', baseCol);
		// The range test runs on zero-based values, so "R0C1" (row -1) or an offset past the
		// sheet's edge fails.
		if (col == Integer.MIN_VALUE || row < 0 || row >= Cell.MAX_ROWS || col < 0 || col >= Cell.MAX_COLUMNS) {
			s.pos = save;
			return null;
		}
		return new int[] { row, col };
	}

	/**
	 * Returns Integer.MIN_VALUE when the letter is missing or a bracket is malformed; pos may then
	 * have moved, and parseR1C1 restores it.
	 */
	private static int part(TokenScanner s, char letter, int base) {
		if (s.pos >= s.limit || Character.toUpperCase(s.chars[s.pos]) != letter) {
			return Integer.MIN_VALUE;
		}
		s.pos++;
		if (s.pos < s.limit && s.chars[s.pos] == '[') {
			int i = s.pos + 1;
			boolean negative = i < s.limit && s.chars[i] == '-';
			if (negative) {
				i++;
			}
			int n = 0;
			int digits = 0;
			while (i < s.limit && Character.isDigit(s.chars[i])) {
				n = n * 10 + (s.chars[i++] - '0');
				digits++;
			}
			if (digits == 0 || i >= s.limit || s.chars[i] != ']') {
				return Integer.MIN_VALUE;
			}
			s.pos = i + 1;
			// A bracketed number is an offset from the base: with base row 5, "R[-1]" gives 4.
			return base + (negative ? -n : n);
		}
		int n = 0;
		int digits = 0;
		while (s.pos < s.limit && Character.isDigit(s.chars[s.pos])) {
			n = n * 10 + (s.chars[s.pos++] - '0');
			digits++;
		}
		// A bare letter means the base row or column itself; "R2" gives the zero-based row 1.
		return digits == 0 ? base : n - 1;
	}
}
