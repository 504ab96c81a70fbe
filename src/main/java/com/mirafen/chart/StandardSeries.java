package com.mirafen.chart;

/**
 * Series of chart types 0 and 4, drawn by the shared bar/line layout of BarSeries.
 */
class StandardSeries extends BarSeries {

	StandardSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows mcell) {
		short type = mcell.getChartType();
		return type == 0 || type == 4;
	}
}
