package com.mirafen.chart;

/**
 * A point of a series: its category (position from 1 when the category is not a number) and
 * value (NaN when empty).
 */
public class DataPoint {

    private final double category;
    private final double value;

    public DataPoint(double category, double value) {
        this.category = category;
        this.value = value;
    }

    public double getCategory() {
        return category;
    }

    public double getValue() {
        return value;
    }
}
