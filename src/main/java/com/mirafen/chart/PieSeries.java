package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.PointList;

/**
 * Series of chart types 6 (pie) and 7 (doughnut): one slice of the disc a point, its angle the
 * point's share of the series' total, the first from the chart group's first slice angle clockwise
 * from the top; a doughnut leaves the group's hole size (percent of the diameter) open.
 */
class PieSeries extends BarSeries {

	PieSeries(GridSheet host) {
		super(host);
	}

	@Override
	public boolean accepts(CellRows candidate) {
		short type = candidate.getChartType();
		return type == 6 || type == 7;
	}

	/** The disc is the largest circle in the middle of the box. */
	@Override
	public void applyBounds(Box box) {
		int size = Math.min(box.width, box.height);
		super.applyBounds(new Box(box.getCenterX() - size / 2, box.getCenterY() - size / 2, size, size));
	}

	/**
	 * The disc takes the whole plot, which has no axes. Each slice runs from the centre along its
	 * arc of the rim, or for a doughnut along it and back along the hole's arc; its middle angle
	 * is kept in the shape data.
	 */
	@Override
	public void layout(AbstractCanvas canvas) {
		applyBounds(getParentSeries());
		ReferenceObject disc = getShapeData();
		ChartGroup group = getLayout();
		double total = rows.total(true);
		double hole = rows.getType() == 7 && group != null ? group.getHoleSize() / 100.0 : 0;
		double angle = (group != null ? group.getFirstSliceAngle() : 0) - 90;
		int r = (int) Math.round(disc.radiusX * hole);
		Box inner = new Box(disc.centerX - r, disc.centerY - r, 2 * r, 2 * r);
		PointList rim = new PointList();
		for (int i = 0; i < getCount(); i++) {
			PointList outline = getPoints(i);
			double value = rows.getValue(i, false);
			double sweep = total > 0 && !Double.isNaN(value) ? Math.abs(value) * 360 / total : 0;
			outline.count = 0;
			disc.setAngle(i, angle + sweep / 2);
			if (sweep > 0) {
				GeometryUtil.fillArc(outline, disc.area, angle, sweep, hole == 0);
				if (hole > 0) {
					GeometryUtil.fillArc(rim, inner, angle, sweep, false);
					for (int k = rim.count; k-- > 0;)
						outline.addPoint(rim.xs[k], rim.ys[k]);
				}
			}
			angle += sweep;
		}
	}

	/**
	 * A slice's label stands on its middle angle: outside the rim for outside end, half way out
	 * for centre, else three quarters of the way out (the middle of a doughnut's ring).
	 */
	@Override
	void placeLabel(int i, short position, int w, int h, com.mirafen.border.Point2 at) {
		ReferenceObject disc = getShapeData();
		ChartGroup group = getLayout();
		double hole = rows.getType() == 7 && group != null ? group.getHoleSize() / 100.0 : 0;
		double a = Math.toRadians(disc.getAngle(i));
		double r = position == 1 ? disc.radiusX + 3 + Math.max(w, h) / 2 : disc.radiusX * (position == 3 ? 0.5 : hole > 0 ? (1 + hole) / 2 : 0.75);
		at.column = disc.centerX + (int) Math.round(Math.cos(a) * r);
		at.row = disc.centerY + (int) Math.round(Math.sin(a) * r);
	}

	/**
	 * Each slice filled in its point's own colour, else the palette's: the point's where the
	 * group varies its colours by point, the series' where not; then the slices are framed.
	 */
	@Override
	public void paint(AbstractCanvas canvas) {
		ChartGroup group = getLayout();
		for (int i = 0; i < getCount(); i++) {
			PointList outline = getPoints(i);
			if (outline.count < 3)
				continue;
			int automatic = group != null && group.isVaryColors() ? 24 + i % 8 : getFillColor();
			canvas.setColor(1, 0, fillColorOf((ChartDataPoint) getDataPoint(i).getBaseCategoryRange(), automatic));
			canvas.drawShape(outline);
		}
		SeriesCollection.setLineColor(canvas, 8);
		endContent(canvas);
	}
}
