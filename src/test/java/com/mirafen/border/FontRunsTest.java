/*
 * Checks FontRuns, text split into runs that each have a start index and a TextStyle: a clone's
 * runs change independently, and restyling one character just before the last run adds a run
 * without leaving an empty one.
 */
package com.mirafen.border;

import static org.junit.Assert.*;

import org.junit.Test;

/** Text runs, as a chart title's rich text read from xlsx copies them into its format. */
public class FontRunsTest {
    @Test
    public void aCopyHasItsOwnRuns() {
        FontRuns runs = new FontRuns();
        runs.setFont(new TextStyle("Arial", 200, false, false));
        runs.appendRun(new TextStyle("Arial", 200, true, false), 4);
        FontRuns copy = (FontRuns) runs.clone(null);
        assertTrue(copy.sameRuns(runs));
        copy.setFontAtIndex(1, new TextStyle("Arial", 200, false, true));
        // The original's run 1 stays bold, so the clone holds its own runs.
        assertTrue(runs.getFont(1).bold);
        assertEquals(4, copy.getStart(1));
    }

    @Test
    public void aCharacterJustBeforeTheLastRunGetsItsFontAndNoEmptyRun() {
        TextStyle plain = new TextStyle("Arial", 200, false, false);
        TextStyle bold = new TextStyle("Arial", 200, true, false);
        FontRuns runs = new FontRuns();
        runs.setFont(plain);
        runs.appendRun(bold, 4);
        runs.setFontRange(new TextStyle("Arial", 200, false, true), 3, 1, 8);
        // Plain from 0, the new style from 3, bold from 4: three runs.
        assertEquals(3, runs.getRunCount());
        assertEquals(3, runs.getStart(1));
        assertEquals(4, runs.getStart(2));
        assertTrue(runs.getFont(2).bold);
    }
}
