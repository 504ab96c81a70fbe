package com.mirafen.chart;

import com.mirafen.border.Region;

/**
 * Reference from a second-plot renderer (see BarSeriesRenderer) to the primary renderer of the
 * same series: counts, formats and areas are taken from the primary, and holder is the primary's
 * sizing, whose frame the second plot is placed beside.
 */
class CellRef {

	final SeriesRendererBase.Sizing holder;

	private final SeriesRendererBase target;

	CellRef(SeriesRendererBase target) {
		this.target = target;
		this.holder = target.sizing;
	}

	/**
	 * The number of the primary's points that its group moves to the second plot; all of them
	 * when the series has no group.
	 */
	int getCount() {
		CellRows rows = target.getRows();
		ChartGroup group = rows != null ? rows.getChartGroup() : null;
		if (group == null) {
			return target.getCount();
		}
		int count = 0;
		for (int i = 0, n = target.getCount(); i < n; i++) {
			if (group.isInSecondPie(i)) {
				count++;
			}
		}
		return count;
	}

	/** The shape is drawn by the primary. */
	void apply(BandVisitor state, ChartShape shape) {
		target.addShape(shape);
	}

	/** The point named belongs to the primary, which owns its shape. */
	void apply(BandVisitor state, SeriesName name) {
		name.attachSeries(target, target);
	}

	/**
	 * Adds the primary's items to result; full also adds the primary's whole frame.
	 */
	void writeTo(Region result, boolean full) {
		target.writeRegion(result);
		if (full) {
			BandVisitor.addBox(result, holder.frame);
		}
	}
}
