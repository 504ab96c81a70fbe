package com.mirafen.chart;

import com.mirafen.border.Box;
import com.mirafen.border.PointList;

/**
 * Outline of one item a series renderer draws (a bar segment or a slice), kept as a point list
 * so it can be drawn and hit-tested like any other shape.
 */
class BarView extends PointList {

	/**
	 * Makes the outline the rectangle of box.
	 */
	void layout(Box box) {
		setRectangle(box);
	}

	/**
	 * The area the item covers.
	 */
	Box getRegion() {
		return getBounds();
	}
}
