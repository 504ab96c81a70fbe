package com.mirafen.chart;

/**
 * Default marker settings of a series by its index: marker symbol, border and fill colours cycle
 * through the chart's series styles. Marker sizes (and pattern indexes) run from 2 to 72.
 */
public final class BorderDefaults {

    /** Marker symbols in series order: diamond, square, triangle, x, star, dot, dash, circle, plus. */
    private static final short[] SYMBOLS = {2, 1, 3, 4, 5, 6, 7, 8, 9};
    /** First palette index of the series line colours and of the fill colours. */
    private static final int LINE_COLORS = 24;
    private static final int FILL_COLORS = 32;
    private static final int COLOR_COUNT = 8;

    public static final int MIN_SIZE = 2;
    public static final int MAX_SIZE = 72;
    public static final int DEFAULT_SIZE = 5;

    private BorderDefaults() {
    }

    public static short getSymbolOrder(int series) {
        return SYMBOLS[Math.floorMod(series, SYMBOLS.length)];
    }

    /** The border (line) colour index of a series. */
    public static int getRotation(int series) {
        return LINE_COLORS + Math.floorMod(series, COLOR_COUNT);
    }

    /** The fill colour index of a series. */
    public static int getSymbolRotation(int series) {
        return FILL_COLORS + Math.floorMod(series, COLOR_COUNT);
    }

    /** The default marker size. */
    public static int getMaxPercent() {
        return DEFAULT_SIZE;
    }

    public static boolean isValidMinutes(int size) {
        return size >= MIN_SIZE && size <= MAX_SIZE;
    }
}
