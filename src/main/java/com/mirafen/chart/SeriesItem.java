package com.mirafen.chart;

/**
 * The border of one point of a series as drawn: the point's own marker border when it has one,
 * else the series border.
 */
public class SeriesItem {

    private final CellBorder border;

    SeriesItem(CellRows rows, int point) {
        if (rows == null) {
            this.border = null;
        } else if (point >= 0 && point < rows.getCount() && rows.get(point).hasMarker()) {
            this.border = rows.get(point).getMarkers();
        } else {
            this.border = rows.border;
        }
    }

    public CellBorder getBorder() {
        return border;
    }

    public int getBorderStyle() {
        return border != null ? border.style : 0;
    }

    /** Style 0 draws no border. */
    public boolean hasNoBorder() {
        return border == null || border.style == 0;
    }
}
