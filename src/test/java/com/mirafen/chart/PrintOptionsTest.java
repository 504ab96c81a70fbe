/*
 * Checks that cloning PrintOptions keeps the copies, the first page number with its use flag, and
 * both resolutions set on the original.
 */
package com.mirafen.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PrintOptionsTest {

    /** A chart's page setup (as the chart XML reader fills it) survives cloning the options. */
    @Test
    public void cloneKeepsChartPageSetup() {
        PrintOptions options = new PrintOptions();
        // A new object starts with an automatic first page number; setting useFirstPageNumber
        // turns that off, and the copy must show it off too.
        assertTrue(options.isAutoFirstPageNumber());
        options.setCopies(3);
        options.setFirstPageNumber(5);
        options.setUseFirstPageNumber(true);
        options.horizontalDpi = 600;
        options.verticalDpi = 300;

        PrintOptions copy = (PrintOptions) options.clone(null);

        assertEquals(3, copy.getCopies());
        assertEquals(5, copy.getFirstPageNumber());
        assertFalse(copy.isAutoFirstPageNumber());
        assertEquals(600, copy.horizontalDpi);
        assertEquals(300, copy.verticalDpi);
    }
}
