/*
 * Renders a bar series placed to the right of another series' frame, and passes count and apply
 * calls to the primary CellRef it wraps. drawBody picks a stacked or a simple layout. Both first
 * size a frame from the wrapped series' frame, the two padding values and the printer's right
 * edge. In the stacked layout each item gets a vertical slice of that frame, in proportion to its
 * secondary value over sizing.scale. When sizing.scale is not positive, painting falls back to the
 * first item alone and isDrawable reports false.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellValue;
import com.mirafen.border.PointList;
import com.mirafen.border.Region;
import com.mirafen.distribution.Geometry;

class BarSeriesRenderer extends SeriesRendererBase {

	private CellRef delegate;

	/**
	 * Path style created on the first fallback paint and reused after that.
	 */
	private CellValue borderStyle;

	BarSeriesRenderer(GridSheet sheet, CellRef primary) {
		super(sheet, false);
		delegate = primary;
	}

	public boolean accepts(CellRows cell) {
		return cell.getType() == 10;
	}

	public int getCount() {
		return delegate.getCount();
	}

	public void apply(BandVisitor state, ChartShape series) {
		delegate.apply(state, series);
	}

	public void apply(BandVisitor state, SeriesName format) {
		delegate.apply(state, format);
	}

	public void paint(AbstractCanvas p) {
		if (sizing.scale > 0.0) {
			super.paint(p);
		} else {
			p.toLogicalX(getBar(0).getLayer().getDepth());

			if (borderStyle == null) {
				borderStyle = new CellValue();
				borderStyle.setKind(13);
			}

			p.setPath(borderStyle);

			// The cast selects the renderShape overload for PointList when the bars are stacked.
			if (isStacked()) {
				GridSheet.renderShape(p, (PointList) getItem(0));
			} else {
				GridSheet.renderShape(p, getItem(0));
			}
		}
	}

	public void drawBody(AbstractCanvas p) {
		if (isStacked()) {
			drawBars(p);
		} else {
			drawSimpleBars(p);
		}
	}

	private int getTopPadding() {
		return getPadding().top();
	}

	private int getBottomPadding() {
		return getPadding().bottom();
	}

	private void drawBars(AbstractCanvas p) {
		int horizontalPadding = getTopPadding();
		int verticalPadding = getBottomPadding();

		sizing.fill(p);

		Box area = sizing.frame;
		Box border = delegate.holder.frame;
		SheetPrinter printArea = getPrinter();
		// The gap from the wrapped frame is border.width * top padding / 400 with integer
		// division, so width 80 and padding 50 start the bars at getRight() + 10. When the bottom
		// padding is at most 100, the height is that percent of border.width and is centred: width
		// 80 and padding 50 give height 40 at originY + 20. Above 100, the printer's top and
		// height are used.
		int sx1 = border.getRight() + border.width * horizontalPadding / 400;
		int sx2 = printArea.getRight();
		area.setBounds(sx1,
				verticalPadding <= 100 ? border.originY + (border.width - border.width * verticalPadding / 100) / 2
						: printArea.originY,
				sx2 - sx1 - 1,
				verticalPadding <= 100 ? border.width * verticalPadding / 100 : printArea.height);


		// tempBox is borrowed from the sheet, holds each segment's bounds in turn, and is given
		// back by releaseBox at the end.
		Box tempBox = sheet.borrowBox();
		CellPositions cells = getPositions(false);

		int w = area.width;
		int x = area.originX;
		int y = area.originY;

		double scale = sizing.scale;

		if (scale > 0) {
			for (int i = 0; i < size(); i++) {
				double ratio = cells.get(i).getSecondary() / scale;
				int h;

				// The last segment takes whatever height is left down to the bottom, so truncation
				// in the other slices leaves no gap: height 100 split in thirds gives 33, 33 and
				// 34.
				if (i == size() - 1) {
					h = area.getBottom() - y;
				} else {
					h = (int) (area.height * ratio);
				}

				BarView item = getItem(i);
				tempBox.setBounds(x, y, w, h);
				item.layout(tempBox);
				y += h;

				BarSegment segment = getSegment(i);
				// The angle passed is from the segment's right-middle point to the frame's centre.
				drawSegment(p, segment, item, Geometry.angleBetweenPoints(tempBox.getRight(), tempBox
						.getCenterY(), area.getCenterX(), area.getCenterY()));

				sizing.record(segment, i, segment.getType() != 9);
			}

			sizing.finish(true);
		} else {
			// Without a positive scale, one item fills the whole frame and is drawn at angle 0.
			BarView item = getItem(0);
			tempBox.setBounds(x, y, w, area.height);
			item.layout(tempBox);
			drawSegment(p, getSegment(0), item, 0.0);
		}

		sheet.releaseBox();
	}

	private void drawSimpleBars(AbstractCanvas p) {
		int horizontalPadding = getTopPadding();
		int verticalPadding = getBottomPadding();
		sizing.fill(p);

		Box area = sizing.frame;
		Box border = delegate.holder.frame;
		SheetPrinter printArea = getPrinter();
		// Same frame as drawBars, except that the gap divisor is 200, so the gap is twice as wide
		// for the same padding.
		int sx1 = border.getRight() + border.width * horizontalPadding / 200;
		int sx2 = printArea.getRight();

		area.setBounds(sx1,
				verticalPadding <= 100 ? border.originY + (border.width - border.width * verticalPadding / 100) / 2
						: printArea.originY,
				sx2 - sx1 - 1, verticalPadding <= 100 ? border.width * verticalPadding / 100 : printArea.height);

		drawSeries(p, false);
	}

	public void writeContent(Region result, boolean full) {
		if (isStacked()) {
			// Stacked bars add each element's region, last to first; when full is set, the wrapped
			// series' content is added as well.
			int n = size();
			while (n-- > 0) {
				BandVisitor.collect(result, getElement(n).getRegion());
			}
		} else {
			super.writeRegion(result);
		}

		if (full) {
			delegate.writeTo(result, false);
		}
	}

	public void writeRegion(Region result) {
		writeContent(result, true);
	}

	public void writeItem(Region result, int itemIndex) {
		// Stacked items report their element's own region; other items use the base class's item
		// region.
		if (isStacked()) {
			BandVisitor.addBox(result, getElement(itemIndex).getRegion());
		} else {
			super.writeItem(result, itemIndex);
		}
	}

	public boolean isDrawable() {
		if (sizing.scale > 0.0) {
			return super.isDrawable();
		} else {
			return false;
		}
	}

	public DragListener createDragListener(DelayedTask state, SeriesName format) {
		return super.createDragListener(state, format);
	}
}
