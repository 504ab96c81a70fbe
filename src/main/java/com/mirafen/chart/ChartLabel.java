package com.mirafen.chart;

import com.mirafen.core.NodeArray;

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

    public void addTo(NodeArray children) {
        children.add((Object) new DataPage(series));
    }
}
