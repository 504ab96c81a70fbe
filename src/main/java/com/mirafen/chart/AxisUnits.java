package com.mirafen.chart;

/**
 * Unit settings shared by category-type axis scales: whether the value axis crosses between
 * categories (c:crossBetween "between") or on them ("midCat").
 */
public class AxisUnits {

    private boolean crossBetween = true;

    public void setCrossBetween(boolean between) {
        this.crossBetween = between;
    }

    public boolean isBetween() {
        return crossBetween;
    }
}
