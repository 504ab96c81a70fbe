package com.mirafen.chart;

/**
 * A wall or the floor of a 3-D plot, or the plot area's own fill. For the plot area it also
 * holds the chart type drawn when the plot has no chart group (0, a column chart).
 */
public class Wall extends ChartDataPoint {

    private short defaultType;

    public Wall(CellEnvironment environment) {
        super(environment);
    }

    public short getDefaultType() {
        return defaultType;
    }

    public void setDefaultType(short type) {
        this.defaultType = type;
    }
}
