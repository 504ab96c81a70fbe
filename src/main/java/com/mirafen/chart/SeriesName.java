package com.mirafen.chart;

/**
 * Names one point of a drawn series: the series, the index of the point, the drawn series that
 * owns its shape, and the listener that is told about changes of the point.
 */
public class SeriesName {

    public ChartSeries series;
    public DataModel owner;
    public Object listener;

    private int index = -1;

    /**
     * Names the point of series that child draws; the child is the owner of its shape and its
     * listener.
     */
    public void attachSeries(PrinterChild child, ChartSeries series) {
        this.owner = child;
        this.listener = child;
        this.series = series;
        this.index = series.getPoint();
    }

    public int getIndex() {
        return this.index;
    }
}
