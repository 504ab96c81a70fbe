package com.mirafen.chart;

/**
 * Label of an entry that can be switched off and given its own format (legend entries, data
 * pages). An entry is visible while it is active and has a custom format while it shows an
 * overlay of its own.
 */
public interface CellValue2 extends FormatHandle {

    boolean isActive();

    boolean hasOverlay();

    default boolean isVisible() {
        return isActive();
    }

    default boolean hasCustomFormat() {
        return hasOverlay();
    }
}
