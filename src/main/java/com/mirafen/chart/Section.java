package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellValue;
import com.mirafen.border.Point2;
import com.mirafen.core.TextBuffer;
import java.awt.Point;

/**
 * One spoke of a radar set: it starts at the centre (the anchor), points at its angle, and its
 * values are placed along it by the set's shared scale. Its category label sits beyond its end.
 */
class Section {

	private final SectionSet set;

	/** The centre the spoke starts from. */
	final Point anchor = new Point();
	/** The line style of the spoke and of the connectors drawn from it. */
	final CellValue style = new CellValue();

	private final Box bounds = new Box();
	private final TextBuffer label = new TextBuffer();
	private double angle;
	private int radius;
	private int valueCount;
	private int labelWidth;

	Section(SectionSet set) {
		this.set = set;
	}

	void applyBounds(Box box) {
		bounds.assign(box);
	}

	/** Takes this spoke's category and the number of values the layer has. */
	void update(CellBase changed) {
		CellRows data = changed.getData();
		valueCount = data.getPointCount();
		int index = set.indexOfSection(this);
		label.setString(index < valueCount ? data.appendCategory(index, new com.mirafen.core.FormatBuffer()).toString() : "");
	}

	/** Spokes and rings are drawn with the border path kind (13). */
	void updateLayout() {
		style.setKind(13);
	}

	int getValueCount() {
		return valueCount;
	}

	void prepare(AbstractCanvas canvas) {
		labelWidth = canvas.measureText(label);
	}

	/** The angle of the spoke in degrees; -90 points up, angles run clockwise. */
	void setAngle(double angle) {
		this.angle = angle;
	}

	/** Takes the centre and radius from the set's cache. */
	void layout(AbstractCanvas canvas) {
		SectionCache cache = set.getCache();
		anchor.setLocation(cache.centerX, cache.centerY);
		radius = cache.radius;
	}

	/** Takes the layout of the first section. */
	void reuseLayout() {
		Section first = set.getFirstSection();
		anchor.setLocation(first.anchor);
		radius = first.radius;
	}

	/** Sets pt to where the value lies on the spoke; with clip the point stays within the circle. */
	void locate(Point2 pt, double value, boolean clip) {
		double f = set.getCache().fraction(value);
		if (clip) {
			f = Math.max(0, Math.min(1, f));
		}
		locateAt(pt, radius * f);
	}

	private void locateAt(Point2 pt, double distance) {
		double rad = Math.toRadians(angle);
		pt.set(anchor.x + (int) Math.round(Math.cos(rad) * distance),
				anchor.y + (int) Math.round(Math.sin(rad) * distance));
	}

	/** Draws the spoke from the centre to the rim. */
	void paint(AbstractCanvas canvas, BandVisitor visitor) {
		Point2 end = new Point2();
		locateAt(end, radius);
		canvas.setPath(style);
		canvas.drawPolyline(new int[] { anchor.x, end.column }, new int[] { anchor.y, end.row }, 2);
	}

	/** Draws this spoke's part of every ring, up to the next spoke. */
	void paintBorder(AbstractCanvas canvas, BandVisitor visitor) {
		Section next = set.getNextSection(this);
		int steps = Math.max(1, set.getCache().steps);
		Point2 a = new Point2();
		Point2 b = new Point2();
		canvas.setPath(style);
		for (int i = 1; i <= steps; i++) {
			locateAt(a, (double) radius * i / steps);
			next.locateAt(b, (double) next.radius * i / steps);
			canvas.drawPolyline(new int[] { a.column, b.column }, new int[] { a.row, b.row }, 2);
		}
	}

	/** Draws the category label just beyond the spoke's end, on the side it points to. */
	void paintText(AbstractCanvas canvas, BandVisitor visitor) {
		Point2 end = new Point2();
		locateAt(end, radius + 4);
		double cos = Math.cos(Math.toRadians(angle));
		int x = cos < -0.01 ? end.column - labelWidth : cos > 0.01 ? end.column : end.column - labelWidth / 2;
		int y = end.row - (Math.sin(Math.toRadians(angle)) < 0 ? canvas.getTextHeight() : 0);
		canvas.drawTextBasic(x, y, false, null, label);
	}
}
