package com.mirafen.chart;

/**
 * Series of chart type 9, drawn by the shared layout of BarSeries.
 */
class ColumnSeries extends BarSeries {

	ColumnSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows mcell) {
		short type = mcell.getChartType();
		return type == 9;
	}
}
