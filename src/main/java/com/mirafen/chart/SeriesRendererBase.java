package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Region;
import com.mirafen.core.NodeArray;

/**
 * Base of the renderers that draw the points of one series as separate items (the slices of a pie,
 * the segments of a bar): one BarView outline and one BarSegment label anchor per point, laid out
 * in the frame of sizing, whose scale is the total of the values drawn.
 */
abstract class SeriesRendererBase extends ChartSeries {

	/** Gap width (top) and size of the second plot (bottom), both in percent. */
	record Padding(int top, int bottom) {
	}

	/**
	 * The frame the items are laid out in, the total of their values, and which of them got a
	 * label in the last layout.
	 */
	class Sizing {
		/** Total of the positive values drawn; not positive when there is nothing to share. */
		double scale;
		final Box frame = new Box();
		private boolean[] labelled = new boolean[0];
		private int labelCount;
		private boolean complete;

		/**
		 * Takes the total of the positive values drawn as the scale and starts a layout on p.
		 */
		void fill(AbstractCanvas p) {
			CellPositions positions = getPositions(false);
			int n = Math.min(size(), positions.size());
			double total = 0;
			for (int i = 0; i < n; i++) {
				double v = positions.get(i).getSecondary();
				if (v > 0) {
					total += v;
				}
			}
			scale = total;
			if (labelled.length < n) {
				labelled = new boolean[n];
			}
			java.util.Arrays.fill(labelled, false);
			labelCount = 0;
			complete = false;
		}

		/** Notes that item index was laid out with segment, labelled or not. */
		void record(BarSegment segment, int index, boolean shown) {
			if (index < labelled.length) {
				labelled[index] = shown;
			}
			if (shown) {
				labelCount++;
			}
		}

		/** Ends the layout; complete tells whether every item was laid out. */
		void finish(boolean complete) {
			this.complete = complete;
		}

		boolean isLabelled(int index) {
			return index < labelled.length && labelled[index];
		}

		int getLabelCount() {
			return labelCount;
		}

		boolean isComplete() {
			return complete;
		}
	}

	protected final Sizing sizing = new Sizing();

	private final boolean stacked;
	private final NodeArray items = new NodeArray(BarView.class);
	private final NodeArray segments = new NodeArray(BarSegment.class);

	SeriesRendererBase(GridSheet sheet, boolean stacked) {
		super(sheet);
		this.stacked = stacked;
	}

	/** Draws the items; called between beginDraw and endDraw by paint. */
	public abstract void drawBody(AbstractCanvas p);

	/**
	 * Items are stacked (bar segments) when asked for, or when the series' group draws its second
	 * plot as a bar.
	 */
	boolean isStacked() {
		if (stacked) {
			return true;
		}
		ChartGroup group = rows != null ? rows.getChartGroup() : null;
		return group != null && group.isBarOfPie();
	}

	/** The number of items drawn. */
	int size() {
		return getCount();
	}

	BarView getItem(int index) {
		while (items.size() <= index) {
			items.add(new BarView());
		}
		return (BarView) items.get(index);
	}

	/** The item as its area is collected. */
	BarView getElement(int index) {
		return getItem(index);
	}

	BarSegment getSegment(int index) {
		while (segments.size() <= index) {
			segments.add(new BarSegment());
		}
		BarSegment segment = (BarSegment) segments.get(index);
		DataLabel label = rows != null && index < rows.getCount() ? rows.getDataLabel(index) : null;
		segment.setType(label != null && !label.isDeleted() ? label.getType() : BarSegment.HIDDEN);
		return segment;
	}

	Padding getPadding() {
		ChartGroup group = rows != null ? rows.getChartGroup() : null;
		return group != null ? new Padding(group.getGapWidth(), group.getSecondPieSize())
				: new Padding(100, 75);
	}

	SheetPrinter getPrinter() {
		return getParent();
	}

	/** The renderer that draws item index: every item of the series is drawn by this one. */
	SeriesRendererBase getBar(int index) {
		return this;
	}

	/** The layer the items are drawn on: the printer of the renderer. */
	LayoutItem getLayer() {
		return getPrinter();
	}

	/**
	 * The points as (category, value) positions; all of them, or only as many as are drawn.
	 */
	CellPositions getPositions(boolean all) {
		CellPositions positions = rows.getSeriesPoints();
		if (all || positions.size() <= size()) {
			return positions;
		}
		CellPositions drawn = new CellPositions(3);
		for (int i = 0, n = size(); i < n; i++) {
			CellPosition p = positions.get(i);
			drawn.addPoint(p.getPrimary(), p.getSecondary());
		}
		return drawn;
	}

	/**
	 * Draws item and anchors segment on the item's edge in the direction angle (radians) from
	 * its centre.
	 */
	void drawSegment(AbstractCanvas p, BarSegment segment, BarView item, double angle) {
		GridSheet.renderShape(p, item);
		Box b = item.getRegion();
		int x = b.getCenterX() + (int) Math.round(Math.cos(angle) * b.width / 2);
		int y = b.getCenterY() + (int) Math.round(Math.sin(angle) * b.height / 2);
		segment.place(x, y, angle);
	}

	/**
	 * Draws the items as slices of the ellipse in sizing.frame, clockwise from the top, each
	 * taking its share of the scale; labels are placed when labels is true.
	 */
	void drawSeries(AbstractCanvas p, boolean labels) {
		Box area = sizing.frame;
		CellPositions cells = getPositions(false);
		double scale = sizing.scale;
		if (scale <= 0) {
			return;
		}
		int cx = area.getCenterX();
		int cy = area.getCenterY();
		double rx = area.width / 2.0;
		double ry = area.height / 2.0;
		double start = -Math.PI / 2;
		int n = Math.min(size(), cells.size());
		for (int i = 0; i < n; i++) {
			double v = Math.max(0, cells.get(i).getSecondary());
			double sweep = 2 * Math.PI * v / scale;
			BarView item = getItem(i);
			item.count = 0;
			item.addPoint(cx, cy);
			int steps = Math.max(1, (int) Math.ceil(sweep / (Math.PI / 36)));
			for (int k = 0; k <= steps; k++) {
				double a = start + sweep * k / steps;
				item.addPoint(cx + (int) Math.round(Math.cos(a) * rx), cy + (int) Math.round(Math.sin(a) * ry));
			}
			BarSegment segment = getSegment(i);
			drawSegment(p, segment, item, start + sweep / 2);
			sizing.record(segment, i, labels && segment.getType() != BarSegment.HIDDEN);
			start += sweep;
		}
		sizing.finish(true);
	}

	public void paint(AbstractCanvas p) {
		beginDraw(p);
		try {
			drawBody(p);
		} finally {
			endDraw(p);
		}
	}

	/** Adds the area of every item to result. */
	public void writeRegion(Region result) {
		for (int i = 0, n = Math.min(size(), items.size()); i < n; i++) {
			writeItem(result, i);
		}
	}

	/** Adds the area of item itemIndex to result. */
	public void writeItem(Region result, int itemIndex) {
		if (itemIndex < items.size()) {
			BandVisitor.addBox(result, getItem(itemIndex).getRegion());
		}
	}

	public boolean isDrawable() {
		return isVisible() && size() > 0;
	}

	/** The items of a series renderer are not dragged on their own. */
	public DragListener createDragListener(DelayedTask state, SeriesName format) {
		return null;
	}
}
