package com.mirafen.chart;

import com.mirafen.distribution.DoubleCodec;
import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.PointList;
import com.mirafen.border.Region;
import com.mirafen.core.NodeArray;

/**
 * Series drawn as one box per data point, with consecutive boxes joined by
 * lines.
 */
class CellRangeGroup extends BarSeries {

	/**
	 * One Box per data point, indexed like the points and sized in attach.
	 */
	private NodeArray cells;

	CellRangeGroup(GridSheet host) {
		super(host);
		cells = new NodeArray(Box.class);
	}

	@Override
	public void extendBounds(Box bounds) {
		super.extendBounds(bounds);

		int depthX = sheet.depthX;
		int depthY = sheet.depthY;

		Box _b = getRangeBox();

		int i = getCount();

		// Cells in the range are shifted by the depth offset for the union and shifted back, so
		// the stored boxes keep their position.
		while (i-- > 0) {
			Box cell = getCell(i);

			if (cell.overlaps(_b)) {
				cell.offset(depthX, depthY);
				bounds.unionWith(cell);
				cell.offset(-depthX, -depthY);
			}

		}
	}

	@Override
	public boolean accepts(CellRows candidate) {
		short type = candidate.getChartType();
		// Only chart types 1 and 8 are accepted.
		return type == 1 || type == 8;
	}

	/** The line's colour (-1 none) and width in pixels, as paint takes them from the series. */
	private int lineColor, lineWidth;

	@Override
	public void paint(AbstractCanvas canvas) {
		lineColor = getLineColor(getFillColor());
		lineWidth = getLineWidth(canvas);
		if (isSingleMode()) {
			int k = 0;
			int cols = getCount();

			// hidden columns break the connecting line; a point without a category cell is shown
			Box previous = createRange(true);
			for (int j = 0; j < cols; j++)
				if (j >= categories.size() || getColumn(j).isShown())
					previous = paintRange(canvas, previous, k++);
				else
					previous = null;

		} else {
			Box previous = createRange(false);
			for (int j = 0; j < getCount(); j++)
				previous = paintRange(canvas, previous, j);
		}
		// the markers over the line
		drawBorders(canvas);
	}

	@Override
	public PointList getOutline(int item) {
		Box _b = getCell(item);
		Box chartBounds = sheet.borrowBox();
		chartBounds.assign(_b);

		int _width = sheet.plotWidth - chartBounds.width;
		int _height = sheet.plotHeight - chartBounds.height;

		// Centers the cell in the plot, never shifting back: a width of 50 in a 200-wide plot
		// moves it by 75, a wider cell by 0.
		chartBounds.offset(DoubleCodec.atLeast(_width / 2, 0),
				DoubleCodec.atLeast(_height / 2, 0));

		PointList cl = chartBounds.toRect();

		sheet.releaseBox();

		return cl;
	}

	@Override
	public PointList getBandOutline() {
		// Points run forward along the top edge and back along the bottom: 3 cells give indexes 0
		// to 2 on top and 5 down to 3 below.
		PointList cl = new PointList(getCount() * 2);

		int last = getCount() * 2 - 1;
		int i = 0;

		while (i < getCount()) {
			Box range = getCell(i);
			int xBegin = range.getCenterX();
			int yBegin = range.getCenterY() - sheet.halfThickness;
			int yEnd = range.getCenterY() + sheet.halfThickness;

			cl.xs[i] = xBegin;
			cl.xs[last] = xBegin;
			cl.ys[i] = yBegin;
			cl.ys[last] = yEnd;
			++i;
			--last;
		}
		return cl;
	}

	@Override
	public void setRows(CellRows element) {
		super.setRows(element);

		int i = getCount();
		GridSheet.ensureSize(cells, i);
	}

	@Override
	public void layout(AbstractCanvas canvas) {
		// Each point stands in the middle of its category's cell, or at its x value on a value x
		// axis, at its value.
		SeriesCollection plot = getParentSeries();

		for (int i = 0; i < getCount(); i++) {
			int across = pointPixel(i);
			int along = getValueScale().toPixel(rows.getValue(i, true), true);
			int x = plot.transposed ? across : along;
			int y = plot.transposed ? along : across;
			placeCell(canvas, i, x, y);
		}
		// the markers within the plot are drawn
		getRangeBox().assign(plot.getFirst().extent);
	}

	public void placeCell(AbstractCanvas canvas, int index, int x, int y) {
		Box cell = getCell(index);
		SeriesItem item = getSeriesItem(index);

		if (item.hasNoBorder())
			CellDrawer.placeBox(cell, x, y);
		else
			CellDrawer.drawBorderEx(canvas, item.getBorder(), cell,
					item.getBorderStyle(), x, y, -1);
	}

	@Override
	void findTarget(BandVisitor j) {
		if (isSingleMode()) {
			int k = 0;
			int cols = getCount();

			Box _r = createRange(true);

			for (int i = 0; i < cols; i++)
				if (i >= categories.size() || getColumn(i).isShown()) {

					_r = hitTestFrom(j, _r, k++);

					// Null here means a hit was reported; a hidden column also sets null but does
					// not end the search.
					if (_r == null)
						break;

				} else
					_r = null;

		} else {

			Box _r = createRange(false);

			for (int i = 0; i < getCount(); i++)
				if ((_r = hitTestFrom(j, _r, i)) == null)
					break;

		}
	}

	@Override
	void selectAt(BandVisitor j) {
		int count = getCount();

		for (int j2 = 0; j2 < count; j2++) {
			Box cell = getCell(j2);

			if (cell.containsPoint(j.x, j.y)) {
				report(j, getItemTarget(j2));
				break;
			}
		}
	}

	@Override
	void drawBorders(AbstractCanvas canvas) {
		Box region = getRangeBox();

		CellDrawer d = sheet.getCellDrawer();

		int j = 0;
		int count = getCount();

		while (j < count) {
			Box cell = getCell(j);

			if (cell.overlaps(region)) {
				SeriesItem item = getSeriesItem(j);

				if (!item.hasNoBorder())
					d.drawBorder(
							canvas,
							item.getBorder(),
							cell,
							item
									.getBorderStyle());

			}

			j++;
		}
	}

	Box getCell(int index) {
		return (Box) cells.get(index);
	}

	Box createRange(boolean withExtent) {
		return null;
	}

	int endOfItem(int depth) {
		int i = indexOfValue(depth);
		// Returns -1 when findIndex finds no item.
		return i != -1 ? getCell(i).getCenterY()
				: i;
	}

	int endAt(int index) {
		// Returns -1 past the last item.
		return index >= getCount() ? -1
				: getCell(index).getCenterY();
	}

	int startAt(int index) {
		return index >= getCount() ? -1
				: getCell(index).getCenterX();
	}

	/**
	 * Reports the item at <code>endAt</code> when the visitor's point lies
	 * on the line from <code>startAt</code> to it; returns null in that case,
	 * otherwise the item's box.
	 */
	private Box hitTestFrom(BandVisitor j,
			Box startAt, int endAt) {
		Box cell = getCell(endAt);

		if (startAt != null)
			if (DoubleCodec.isNearLine(startAt.getCenterX(), startAt
					.getCenterY(), cell.getCenterX(), cell.getCenterY(), j.x, j.y)) {
				report(j, getItemTarget(endAt));

				return null;
			}

		return cell;
	}

	private boolean isSingleMode() {
		// Single mode needs no stacking and connected points.
		return getLayout().getStacking() == 0 && isConnected();
	}

	private Box paintRange(AbstractCanvas canvas,
			Box startAt, int endAt) {
		Box cell = getCell(endAt);

		if (startAt != null && lineColor != -1) {
			// The segment uses the style of the item it ends at, in the series' line colour and
			// width: a wide one is filled as the band around the segment.
			applySeriesStyle(canvas, getSeriesItem(endAt));
			canvas.setColor(1, 0, lineColor);
			int x1 = startAt.getCenterX(), y1 = startAt.getCenterY(), x2 = cell.getCenterX(), y2 = cell.getCenterY();
			double length = Math.hypot(x2 - x1, y2 - y1), half = lineWidth / 2.0;
			if (lineWidth > 1 && length > 0) {
				int dx = (int) Math.round((y1 - y2) * half / length), dy = (int) Math.round((x2 - x1) * half / length);
				PointList band = new PointList(4);
				band.count = 4;
				band.xs[0] = x1 + dx; band.ys[0] = y1 + dy;
				band.xs[1] = x2 + dx; band.ys[1] = y2 + dy;
				band.xs[2] = x2 - dx; band.ys[2] = y2 - dy;
				band.xs[3] = x1 - dx; band.ys[3] = y1 - dy;
				canvas.drawShape(band);
			} else
				canvas.drawLine(x1, y1, x2, y2);
		}

		return cell;
	}

	@Override
	public void addToRegion(Region r) {
		BandVisitor.addBoxes(r, cells);
	}

	@Override
	public void addToRegion(Region r, int order) {
		BandVisitor.addBox(r, getCell(order));
	}

}
