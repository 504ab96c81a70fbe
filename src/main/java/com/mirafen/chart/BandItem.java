/*
 * Holds one label of a SeriesGroup. layoutAt formats its text from the band metrics and records
 * its position in the band's index map, and advanceSpan widens it over the following entries.
 * place lets the sizer measure it, alignTo sets its location beside its point on the band, and
 * accumulate draws it and grows the group's margin.
 */
package com.mirafen.chart;

public class BandItem extends LayoutItem {
	com.mirafen.core.TextBuffer content;
	private int index;
	private SeriesGroup owner;
	private int span;

	BandItem(SeriesGroup owner) {
		this.owner = owner;
	}

	void drawItem(com.mirafen.border.AbstractCanvas canvas, DrawContext context) {
		if(this.content != null) {
			canvas.drawTextLayout(this.content, this, context.getState());
		}

	}

	/**
	 * Empty formatted text sets content to null, so drawItem and advanceSpan skip this label.
	 * Position 0 always writes 0 into the map; other positions are written only when there is
	 * text, and otherwise the old entry stays. Span resets to 1.
	 */
	void layoutAt(int position, int index) {
		this.index = index;
		Band band = this.getBand();
		com.mirafen.core.FormatBuffer format = this.owner.layout.newFormat();
		band.metrics.fillFormat(position, this.index, format);
		if(format.length() > 0) {
			if(this.content == null) {
				this.content = new com.mirafen.core.TextBuffer();
			}

			this.content.setBuffer(format);
		} else {
			this.content = null;
		}

		int[] indexMap = band.cellIndexMap;
		if(indexMap != null) {
			if(position == 0) {
				indexMap[this.index] = 0;
			} else if(this.content != null) {
				indexMap[this.index] = position;
			}
		}

		this.span = 1;
	}

	/**
	 * Counts following map entries below limit: with map {0,3,5,9}, index 1 and limit 6, entry 5
	 * is added and 9 stops the loop, so span goes from 1 to 2.
	 */
	void advanceSpan(int limit) {
		if(this.content != null) {
			int[] indexMap = this.getBand().cellIndexMap;
			int length = indexMap.length;

			for(int next = this.index + 1; next < length && indexMap[next] < limit; ++next) {
				++this.span;
			}
		}

	}

	/**
	 * Offsets the item from its band point by the group offset. With fillsCell it goes right of x
	 * (leading) or left of it and is centred on y; otherwise it is centred on x and placed above y
	 * (leading) or below it.
	 */
	void alignTo(com.mirafen.border.AbstractCanvas canvas) {
		Band band = this.getBand();
		com.mirafen.border.Point2 point = this.owner.layout.newPoint();
		int position = band.metrics.getPosition(this.index);
		int offset = this.owner.offset;
		band.layoutPoint(point, position, this.span);
		int x = point.column;
		int y = point.row;
		this.owner.layout.endLayout();
		int left;
		int top;
		if(band.fillsCell) {
			left = band.leading?x + offset:x - offset - this.width;
			top = canvas.subHalfExtent(y, this.height, false);
		} else {
			left = canvas.subHalfExtent(x, this.width, false);
			top = band.leading?y - offset - this.height:y + offset;
		}

		this.setLocation(left, top);
	}

	/**
	 * Takes the size of the group's first item instead of measuring its own text.
	 */
	void alignAfter(int width, int height) {
		this.width = width;
		this.height = height;
	}

	void place() {
		Band band = this.getBand();
		int position = band.metrics.getPosition(this.index);
		band.sizer.measureContent(this, position, this.span);
	}

	/**
	 * The group's margin keeps the largest width and height of its items, and Band.measure sums
	 * these margins.
	 */
	void accumulate(com.mirafen.border.AbstractCanvas canvas, DrawContext context) {
		context.drawItemText(canvas, this, this.content);
		com.mirafen.border.Point2 margin = this.owner.margin;
		margin.column = Math.max(margin.column, this.width);
		margin.row = Math.max(margin.row, this.height);
	}

	private final Band getBand() {
		return this.owner.parent;
	}
}
