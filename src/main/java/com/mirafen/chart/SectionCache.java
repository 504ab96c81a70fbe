package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.core.TextBuffer;

/**
 * What the spokes of a radar set share: the value scale, read from the first layer's data, and
 * the centre and radius laid out in the set's bounds. The scale labels run up the first spoke.
 */
class SectionCache {

	private final SectionSet set;

	/** The bounds the radar is laid out in. */
	final Box bounds = new Box();
	/** The square around the radar's circle, set by layout. */
	final Box plot = new Box();

	double min;
	double max;
	/** Number of scale steps (rings) between min and max. */
	int steps;
	int centerX;
	int centerY;
	int radius;

	private int labelWidth;
	private int labelHeight;
	private final TextBuffer text = new TextBuffer();

	SectionCache(SectionSet set) {
		this.set = set;
	}

	void applyBounds(Box box) {
		bounds.assign(box);
	}

	/** Reads the value range of the layer; the scale always includes 0. */
	void update(CellBase layer) {
		CellRows data = layer.getData();
		min = 0;
		max = 0;
		for (int i = 0; i < data.getPointCount(); i++) {
			double v = data.getValue(i);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
	}

	/** Rounds the range out to whole steps of 1, 2 or 5 times a power of ten, about five of them. */
	void updateLayout() {
		double span = max - min;
		if (span <= 0) {
			max = min + 1;
			span = 1;
		}
		double raw = span / 5;
		double mag = Math.pow(10, Math.floor(Math.log10(raw)));
		double f = raw / mag;
		double step = (f <= 1 ? 1 : f <= 2 ? 2 : f <= 5 ? 5 : 10) * mag;
		min = Math.floor(min / step) * step;
		max = Math.ceil(max / step) * step;
		steps = (int) Math.round((max - min) / step);
	}

	/** Measures the widest scale label. */
	void prepare(AbstractCanvas canvas) {
		labelWidth = Math.max(canvas.measureStr(label(min)), canvas.measureStr(label(max)));
		labelHeight = canvas.getAscent() + canvas.getDescent();
	}

	/** Centres the largest circle that leaves room for the labels at the spoke ends. */
	void layout(AbstractCanvas canvas) {
		centerX = bounds.getCenterX();
		centerY = bounds.getCenterY();
		radius = Math.max(0, Math.min(bounds.width - 2 * labelWidth, bounds.height - 2 * labelHeight) / 2);
		plot.setBounds(centerX - radius, centerY - radius, 2 * radius + 1, 2 * radius + 1);
	}

	/** Fraction of the radius at which the value lies. */
	double fraction(double value) {
		return (value - min) / (max - min);
	}

	/** Draws the scale value of each ring up the first spoke. */
	void paintText(AbstractCanvas canvas, BandVisitor visitor) {
		if (steps == 0 || !set.hasSections()) {
			return;
		}
		for (int i = 0; i <= steps; i++) {
			double value = min + (max - min) * i / steps;
			int y = centerY - (int) Math.round(radius * (double) i / steps);
			text.setString(label(value));
			canvas.drawTextBasic(centerX + 2, y - labelHeight / 2, false, null, text);
		}
	}

	private static String label(double value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
	}
}
