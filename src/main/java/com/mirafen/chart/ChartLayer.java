package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.CellValue;
import com.mirafen.border.Point2;
import java.util.ArrayList;

/**
 * A layer drawn over the plot for one series: it takes the series' positions from the plot's rows
 * at seriesIndex, draws a connector per position and records where each one ends.
 */
abstract class ChartLayer {

	/** A connector line from a start point to a located end point. */
	static class Connector {
		int x1;
		int y1;
		int x2;
		int y2;

		/** Draws the line with the style's path and keeps its ends for later hit tests. */
		void draw(AbstractCanvas canvas, int fromX, int fromY, int toX, int toY, CellValue style) {
			x1 = fromX;
			y1 = fromY;
			x2 = toX;
			y2 = toY;
			canvas.setPath(style);
			canvas.drawPolyline(new int[] { fromX, toX }, new int[] { fromY, toY }, 2);
		}
	}

	/** Scratch points handed out during a render and all taken back by releaseAll. */
	static class PointPool {
		private final ArrayList<Point2> points = new ArrayList<Point2>();
		private int used;

		Point2 acquire() {
			if (used == points.size()) {
				points.add(new Point2());
			}
			Point2 p = points.get(used++);
			p.set(0, 0);
			return p;
		}

		void releaseAll() {
			used = 0;
		}
	}

	/** The end point recorded for each position, in sheet pixels. */
	static class Labels {
		int[] x = new int[0];
		int[] y = new int[0];

		void ensure(int count) {
			if (x.length < count) {
				x = new int[count];
				y = new int[count];
			}
		}
	}

	final GridSheet sheet;
	/** Index of the plot row (series) this layer draws. */
	int seriesIndex;
	final PointPool pointPool = new PointPool();
	final Labels labels = new Labels();
	private final ArrayList<Connector> connectors = new ArrayList<Connector>();
	private CellPositions positions;

	ChartLayer(GridSheet sheet) {
		this.sheet = sheet;
	}

	public abstract boolean accepts(CellRows type);

	public abstract void render(AbstractCanvas canvas);

	abstract short getLayerType();

	SheetModel getModel() {
		return sheet.getModel();
	}

	/** The positions of the layer's series: the point index as primary, its value as secondary. */
	CellPositions getPositions() {
		CellRows row = sheet.getPlot().getRow(seriesIndex);
		positions = new CellPositions(3);
		for (int p = 0, n = row.getCount(); p < n; p++) {
			positions.addPoint(p, row.getValue(p, true));
		}
		return positions;
	}

	/**
	 * The number of positions last built by getPositions (built now if there are none yet); the
	 * label arrays are grown to hold one entry per position.
	 */
	int getPositionCount() {
		int n = (positions != null ? positions : getPositions()).size();
		labels.ensure(n);
		return n;
	}

	/** The connector of the position, created on first use. */
	Connector getConnector(int index) {
		while (connectors.size() <= index) {
			connectors.add(new Connector());
		}
		return connectors.get(index);
	}
}
