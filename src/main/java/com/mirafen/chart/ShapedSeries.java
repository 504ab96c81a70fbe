package com.mirafen.chart;

/**
 * Series of chart type 3, drawn by the shared layout of BarSeries.
 */
class ShapedSeries extends BarSeries {

	ShapedSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows candidate) {
		short type = candidate.getChartType();
		return type == 3;
	}
}
