/*
 * Checks LineBreaker's work on single characters: detectDirection takes the direction of the first
 * strong character and otherwise falls back on the flags given to forFlags, computeCharMetrics
 * sets break and join flags for each character, and breakLines writes its paragraph flags into the
 * metrics array it is given.
 */
package com.mirafen.border;

import static org.junit.Assert.*;

import org.junit.Test;

import com.mirafen.core.TextBuffer;

public class LineBreakerTest {
    @Test
    public void directionComesFromTheFirstStrongCharacterElseFromTheLanguage() {
        LineBreaker english = LineBreaker.forFlags(0x409);
        LineBreaker hebrew = LineBreaker.forFlags(0x40d);
        assertEquals(LineBreaker.LTR, english.detectDirection(new TextBuffer("12 abc")));
        // The digits and the space come first and are neutral, so the letters after them decide
        // the direction.
        assertEquals(LineBreaker.RTL, english.detectDirection(new TextBuffer("12 \u05e9\u05dc\u05d5\u05dd abc")));
        assertEquals(LineBreaker.RTL, hebrew.detectDirection(new TextBuffer("123")));
        assertEquals(LineBreaker.NEUTRAL, english.classify("123".toCharArray(), 0, 3));
    }

    @Test
    public void charactersGetTheirBreakFlags() {
        int[] m = LineBreaker.forFlags(0x409).computeCharMetrics(null, new TextBuffer("a b\u65e5e\u0301"));
        assertEquals(LineBreaker.ROTATED, m[0]);
        assertEquals(LineBreaker.SPACE | LineBreaker.BREAK_AFTER | LineBreaker.ROTATED, m[1]);
        assertEquals(LineBreaker.BREAK_BEFORE | LineBreaker.BREAK_AFTER, m[3]);
        assertEquals(LineBreaker.JOINED, m[5]);
        // breakLines must hand back the very array it was given, with the paragraph's direction
        // held in the top four bits of its first entry.
        int[] rtl = LineBreaker.forFlags(0x409).breakLines(m, new TextBuffer("\u05e9 x"));
        assertSame(m, rtl);
        assertEquals(LineBreaker.RTL_PARAGRAPH | LineBreaker.HAS_RTL, rtl[0] & 0xF0000000);
    }
}
