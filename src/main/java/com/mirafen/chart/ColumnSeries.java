package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.PointList;

/**
 * Series of chart type 9 (bubbles): a circle a point, at its x value on a value x axis (else its category's place) and its value.
 */
class ColumnSeries extends BarSeries {

	ColumnSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows candidate) {
		short type = candidate.getChartType();
		return type == 9;
	}

	/**
	 * The circle of each point, its area in proportion to its bubble size: the largest of the chart
	 * group a quarter of the plot's smaller side across at a bubble scale of 100.
	 */
	@Override
	public void layout(AbstractCanvas canvas) {
		SeriesCollection plot = getParentSeries();
		ChartGroup group = getLayout();
		double largest = 0;
		for (CellRows series : group != null ? group.series : java.util.Collections.singletonList(rows))
			for (int i = 0; i < series.getCount(); i++)
				if (!Double.isNaN(series.getBubbleSize(i)))
					largest = Math.max(largest, Math.abs(series.getBubbleSize(i)));
		double most = Math.min(plot.width, plot.height) / 8.0 * (group != null ? group.getBubbleScale() : 100) / 100;
		for (int i = 0; i < getCount(); i++) {
			PointList outline = getPoints(i);
			outline.count = 0;
			double value = rows.getValue(i, false), size = rows.getBubbleSize(i);
			if (Double.isNaN(value) || Double.isNaN(size) || largest == 0)
				continue;
			double radius = most * Math.sqrt(Math.abs(size) / largest);
			int x = pointPixel(i), y = plot.valuePixel(value);
			for (int k = 0; k < 72; k++)
				outline.addPoint(x + (int) Math.round(radius * Math.cos(k * Math.PI / 36)), y + (int) Math.round(radius * Math.sin(k * Math.PI / 36)));
		}
	}

	/** The circles filled in the series' colour and framed. */
	@Override
	public void paint(AbstractCanvas canvas) {
		canvas.setColor(1, 0, getFillColor());
		paintContent(canvas);
		canvas.setColor(1, 0, 8);
		endContent(canvas);
	}
}
