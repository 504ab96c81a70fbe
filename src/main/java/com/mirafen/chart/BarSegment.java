package com.mirafen.chart;

/**
 * The label connector of one item of a series renderer: where the item's label is anchored and at
 * which angle it leaves the item. Type 9 marks an item whose label is not shown.
 */
class BarSegment {

	/** Label type of a point without a shown label. */
	static final short HIDDEN = 9;

	private short type = HIDDEN;
	private int x;
	private int y;
	private double angle;

	short getType() {
		return type;
	}

	void setType(short type) {
		this.type = type;
	}

	/**
	 * Anchors the label at (x, y), leaving the item at angle (radians).
	 */
	void place(int x, int y, double angle) {
		this.x = x;
		this.y = y;
		this.angle = angle;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	double getAngle() {
		return angle;
	}
}
