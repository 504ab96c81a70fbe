package com.mirafen.chart;

/**
 * A series of a chart group, which may carry its own fill, labels and markers instead of the
 * group's.
 */
public abstract class Series extends SeriesFormat {

    Series(CellEnvironment environment) {
        super(environment);
    }

    /** A fill of its own: the series format is not automatic. */
    public boolean hasOwnFormat() {
        return !format.alignment.isAutomatic();
    }

    public boolean hasOwnLabels() {
        DataLabel label = getDataLabel();
        return label != null && (label.getOptions().flags != 0 || label.hasTextProps());
    }

    public boolean hasOwnMarkers() {
        return !isMarkerAuto();
    }
}
