/*
 * Turns zero-based row and column numbers into A1 text: columns become letters, rows are printed
 * one-based, a $ marks each absolute part, and sheet names get a prefix that is quoted when
 * needed.
 */
package com.mirafen.formula;

import com.mirafen.core.TextBuffer;

/** A1-style text of cell references, for the tokens that render references. */
final class RefText {
    private RefText() {
    }

    /**
     * Column letters have no zero digit: col 0 gives c=1, then the letter A; col 26 gives c=27,
     * then A with c=1, then A again, so AA. Letters come out last first and are written back in
     * reverse.
     */
    static void appendColumn(TextBuffer out, int col) {
        char[] letters = new char[4];
        int n = 0;
        int c = col + 1;
        while (c > 0) {
            c--;
            letters[n++] = (char) ('A' + c % 26);
            c /= 26;
        }
        while (n > 0) {
            out.appendChar(letters[--n]);
        }
    }

    static void appendCell(TextBuffer out, int row, int col, boolean rowAbsolute, boolean colAbsolute) {
        if (colAbsolute) {
            out.appendChar('$');
        }
        appendColumn(out, col);
        if (rowAbsolute) {
            out.appendChar('$');
        }
        out.appendString(Integer.toString(row + 1));
    }

    /** The sheet prefix: the name, quoted when it holds anything but letters, digits, dot or underscore. */
    static void appendSheet(TextBuffer out, String sheet) {
        // An empty name or one starting with a digit is always quoted; inside the quotes each
        // apostrophe is doubled.
        boolean plain = !sheet.isEmpty() && !Character.isDigit(sheet.charAt(0));
        for (int i = 0; i < sheet.length() && plain; i++) {
            char ch = sheet.charAt(i);
            plain = Character.isLetterOrDigit(ch) || ch == '_' || ch == '.' || ch == ':';
        }
        if (plain) {
            out.appendString(sheet);
        } else {
            out.appendChar('\'');
            out.appendString(sheet.replace("'", "''"));
            out.appendChar('\'');
        }
        out.appendChar('!');
    }
}
