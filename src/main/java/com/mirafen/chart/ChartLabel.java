package com.mirafen.chart;

import java.util.ArrayList;

/**
 * An extra legend entry of a plot (for example a trendline's), shown after the series entries.
 */
public class ChartLabel {

    private final ChartSeries series;

    public ChartLabel(ChartSeries series) {
        this.series = series;
    }

    public ChartSeries getSeries() {
        return series;
    }

    public void addTo(ArrayList list) {
        list.add(new DataPage(series));
    }

    public void addTo(GroupDrawingObject legend) {
        legend.addChild(new DataPage(series));
    }
}
