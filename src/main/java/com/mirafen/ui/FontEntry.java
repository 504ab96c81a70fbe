/*
 * Mutable cache record holding the lookup key of name, size, bold and italic, plus the Font built
 * from it and its metrics.
 */
package com.mirafen.ui;

import java.awt.Font;
import java.awt.FontMetrics;

class FontEntry
{
        Font              font;
        FontMetrics       metrics;
        String            fontName;
        boolean           bold;
        boolean           italic;
        int               size;
        int ascentCache = -1;
}
