package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.PointList;

/**
 * Series of chart type 2 (area): the area between the value axis' base (or the series stacked
 * below) and the line through the points, each point in the middle of its category.
 */
class LayeredSeries extends BarSeries {

	/** The outline of the area, from the base along the points and back to the base. */
	private final PointList area = new PointList();

	LayeredSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows candidate) {
		short type = candidate.getChartType();
		return type == 2;
	}

	@Override
	public void layout(AbstractCanvas canvas) {
		SeriesCollection plot = getParentSeries();
		ChartGroup group = getLayout();
		boolean stacked = group != null && group.getStacking() != 0;
		int count = getCount();
		double[] low = new double[count];
		double[] high = new double[count];
		for (int i = 0; i < count; i++) {
			double value = valueAt(rows, i);
			double from = 0; // valuePixel keeps zero within the axis, at its base
			if (stacked) {
				double total = 0;
				for (CellRows other : group.series) {
					if (other == rows)
						break;
					from += valueAt(other, i);
				}
				if (group.getStacking() == 2) {
					for (CellRows other : group.series)
						total += Math.abs(valueAt(other, i));
					from = total == 0 ? 0 : from * 100 / total;
					value = total == 0 ? 0 : value * 100 / total;
				}
			}
			low[i] = from;
			high[i] = from + value;
		}
		area.count = 0;
		for (int i = 0; i < count; i++)
			addPoint(plot, i, high[i]);
		for (int i = count; i-- > 0;)
			addPoint(plot, i, low[i]);
	}

	/** The value of a point; an empty point counts as 0. */
	private static double valueAt(CellRows series, int index) {
		double value = series.getValue(index, true);
		return Double.isNaN(value) ? 0 : value;
	}

	private void addPoint(SeriesCollection plot, int index, double value) {
		int across = plot.categoryPixel(index + 0.5);
		int along = getValueScale().toPixel(value, true);
		if (plot.transposed)
			area.addPoint(across, along);
		else
			area.addPoint(along, across);
	}

	/** The area filled in the series' colour and framed. */
	@Override
	public void paint(AbstractCanvas canvas) {
		if (area.count < 3)
			return;
		canvas.setColor(1, 0, getFillColor());
		canvas.drawShape(area);
		SeriesCollection.setLineColor(canvas, 8);
		canvas.strokeShape(area);
	}
}
