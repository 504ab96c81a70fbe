package com.mirafen.chart;

/**
 * The chart model (format) attached to a band of the chart, read and replaced through the API.
 */
public class BandRef {

    private ChartModel model;

    public ChartModel getModel() {
        return model;
    }

    public void setModel(ChartModel model) {
        this.model = model;
    }

    public boolean hasModel() {
        return model != null;
    }
}
