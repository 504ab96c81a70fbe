package com.mirafen.chart;

/**
 * Series of chart type 2, drawn by the shared layout of BarSeries.
 */
class LayeredSeries extends BarSeries {

	LayeredSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows mcell) {
		short type = mcell.getChartType();
		return type == 2;
	}
}
