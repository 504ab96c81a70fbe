package com.mirafen.chart;

/**
 * The fill and line format of a chart element that has no text (data point, wall, floor, up/down
 * bars), bound to the element's fill and area format.
 */
public class ChartDataPoint extends CellBinding implements PointFormat, Ref {

    /** The fill of the element. */
    public final CellStyle style;
    /** The area format of the element. */
    public final CellAlignment alignment;

    public ChartDataPoint(CellEnvironment environment) {
        this(environment, new CellStyle(environment), new CellAlignment());
    }

    ChartDataPoint(CellEnvironment environment, CellStyle fill, CellAlignment area) {
        super(environment, fill, area);
        this.style = fill;
        this.alignment = area;
    }

    @Override
    public CellStyle getFillFormat() {
        return style;
    }

    @Override
    public CellStyle getCellStyle() {
        return style;
    }

    @Override
    public CellAlignment getAlignment() {
        return alignment;
    }
}
