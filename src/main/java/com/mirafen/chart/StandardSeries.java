package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.PointList;

/**
 * Series of chart types 0 (columns) and 4 (bars): one box a point, from the value axis' base to
 * the point's value, clustered with the other series of its chart group by the group's gap width
 * and overlap, or stacked on them where the group stacks its series.
 */
class StandardSeries extends BarSeries {

	StandardSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows candidate) {
		short type = candidate.getChartType();
		return type == 0 || type == 4;
	}

	/**
	 * The box of each point: in a cell of size s along the category axis, n clustered series of
	 * gap width g and overlap o each take w = s / (n - (n - 1) * o / 100 + g / 100), the first
	 * after half the gap; stacked series share one place.
	 */
	@Override
	public void layout(AbstractCanvas canvas) {
		SeriesCollection plot = getParentSeries();
		ChartGroup group = getLayout();
		int stacking = group != null ? group.getStacking() : 0;
		int count = group != null && stacking == 0 ? Math.max(1, group.series.size()) : 1;
		int index = group != null && stacking == 0 ? Math.max(0, group.series.indexOf(rows)) : 0;
		double gap = group != null ? group.getGapWidth() / 100.0 : 1.5;
		double overlap = group != null && count > 1 ? group.getOverlap() / 100.0 : 0;
		double cell = plot.categorySize();
		double width = cell / (count - (count - 1) * overlap + gap);
		for (int i = 0; i < getCount(); i++) {
			PointList outline = getPoints(i);
			double value = rows.getValue(i, false);
			if (Double.isNaN(value)) {
				outline.count = 0;
				continue;
			}
			double from = 0; // valuePixel keeps zero within the axis, at its base
			if (stacking != 0) {
				double total = 0;
				for (CellRows other : group.series) {
					double v = other.getValue(i, false);
					if (other == rows)
						break;
					if (!Double.isNaN(v) && (v >= 0) == (value >= 0))
						from += v;
				}
				if (stacking == 2) {
					for (CellRows other : group.series) {
						double v = other.getValue(i, false);
						if (!Double.isNaN(v))
							total += Math.abs(v);
					}
					from = total == 0 ? 0 : from * 100 / total;
					value = total == 0 ? 0 : value * 100 / total;
				}
			}
			int start = Math.min(plot.categoryPixel(i), plot.categoryPixel(i + 1))
				+ (int) Math.round(width * (gap / 2 + index * (1 - overlap)));
			int end = start + Math.max(1, (int) Math.round(width));
			int low = getValueScale().toPixel(from, true);
			int high = getValueScale().toPixel(from + value, true);
			if (plot.transposed)
				outline.setRectangle(new Box(start, Math.min(low, high), end - start, Math.abs(high - low)));
			else
				outline.setRectangle(new Box(Math.min(low, high), start, Math.abs(high - low), end - start));
		}
	}

	/** The boxes filled in the series' colour and framed. */
	@Override
	public void paint(AbstractCanvas canvas) {
		canvas.setColor(1, 0, getFillColor());
		paintContent(canvas);
		// the outline in the series' line colour, black where automatic, none where it has none
		int outline = getLineColor(8);
		canvas.setColor(1, 0, outline);
		if (outline != -1)
			endContent(canvas);
	}
}
