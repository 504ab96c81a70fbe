package com.mirafen.chart;

/**
 * The marker of a series or point (c:marker): symbol and size, and its fill and line format.
 * getPoint(series) gives the marker of a series index; setting anything makes the marker custom.
 */
public class MarkerStyle {

    /** The marker as edited: symbol (0 none, 1..9), size (2..72) and format. */
    public class MarkerPoint extends CellBorder.Marker {
        MarkerPoint(CellBorder border, CellEnvironment environment) {
            super(border, environment);
        }

        public void setSize(int size) {
            if (!BorderDefaults.isValidMinutes(size)) {
                throw new IllegalArgumentException("marker size " + size);
            }
            border.width = size;
            border.custom = false;
            set = true;
        }

        public void setSymbol(short symbol) {
            border.style = symbol;
            border.custom = false;
            set = true;
        }
    }

    private final CellBorder border;
    private final MarkerPoint point;
    private boolean set;

    MarkerStyle(CellBorder border, CellEnvironment environment) {
        this.border = border;
        this.point = new MarkerPoint(border, environment);
    }

    /**
     * The marker for series index; markers without settings of their own start from the
     * series' defaults.
     */
    public MarkerPoint getPoint(int series) {
        if (!set) {
            border.setFromIndex(series);
        }
        return point;
    }

    public boolean isSet() {
        return set;
    }
}
