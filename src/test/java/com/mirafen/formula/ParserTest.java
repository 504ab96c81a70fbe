/*
 * Builds a Parser over a TextBuffer holding a number format code, normalizes it and reads the
 * result back with toString. The checks cover bracketed locale and currency tags, _ padding, *
 * fills and quoted text.
 */
package com.mirafen.formula;

import static org.junit.Assert.assertEquals;

import com.mirafen.core.CellContext;
import com.mirafen.core.TextBuffer;
import org.junit.Test;

/** Chart number format codes that the book cannot read are normalized before they are stored. */
public class ParserTest {
    private static String normalized(String code) {
        Parser parser = new Parser(new CellContext(), new TextBuffer(code));
        parser.normalize();
        return parser.toString();
    }

    @Test
    public void localeAndCurrencyTagsBecomeTheirSymbol() {
        // A tag with no symbol before the dash is removed entirely.
        assertEquals("mmm\\-yy;@", normalized("[$-409]mmm\\-yy;@"));
        // A currency tag keeps only its symbol, the part between $ and the dash.
        assertEquals("€#,##0.00", normalized("[$€-407]#,##0.00"));
    }

    @Test
    public void paddingAndFillsAreDroppedButQuotedTextIsKept() {
        // _ and the character after it become one space.
        assertEquals("#,##0 ;[Red]\\(#,##0\\)", normalized("#,##0_);[Red]\\(#,##0\\)"));
        // The leading * fill is dropped, but _ and * inside quotes are kept as written.
        assertEquals("0\"_x*\"", normalized("* 0\"_x*\""));
    }
}
