package com.mirafen.border;

import com.mirafen.core.Context;

/**
 * Supplies the palette that format parts use to resolve colors.
 */
public interface CellSource extends Context {
    /**
     * returns the palette used to make rgb colors from indexed colors
     * and indexed colors from rgb colors
     */
    public Palette getSheet();
}
