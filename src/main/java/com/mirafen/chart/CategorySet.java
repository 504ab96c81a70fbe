package com.mirafen.chart;

/**
 * The categories of a plot, one per axis group: category i is the value axis of axis group i
 * (0 the primary group, 1 the secondary group).
 */
class CategorySet
{
	private final ChartPlot plot;

	CategorySet(ChartPlot plot)
	{
		this.plot = plot;
	}

	int getCount()
	{
		return plot.getRangeCount();
	}

	/** The axis cell of category index; index must be below getCount. */
	CellBase getRows(int index)
	{
		return plot.getRange(index).getFormatCell();
	}
}
