package com.mirafen.chart;

/**
 * The points of a series, read from its data when asked for.
 */
public class DataPointList {

    private final CellRows rows;

    DataPointList(CellRows rows) {
        this.rows = rows;
    }

    public int size() {
        return rows != null ? rows.getCount() : 0;
    }

    public DataPoint get(int index) {
        double category = rows.getCategory(index);
        return new DataPoint(Double.isNaN(category) ? index + 1 : category, rows.getValue(index, false));
    }
}
