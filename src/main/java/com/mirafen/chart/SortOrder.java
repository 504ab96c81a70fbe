package com.mirafen.chart;

/**
 * The order in which the categories of a chart are shown: as in the data, or sorted ascending
 * or descending by category or by the values of a series.
 */
public final class SortOrder {

    public static final int BY_CATEGORY = -1;

    private final boolean descending;
    private final int series;

    /**
     * @param series the series whose values decide the order, or BY_CATEGORY
     */
    public SortOrder(int series, boolean descending) {
        this.series = series;
        this.descending = descending;
    }

    public boolean isDescending() {
        return descending;
    }

    public boolean isByCategory() {
        return series == BY_CATEGORY;
    }

    public int getSeries() {
        return series;
    }

    /** Compares two keys in this order. */
    public int compare(double a, double b) {
        int result = Double.compare(a, b);
        return descending ? -result : result;
    }
}
