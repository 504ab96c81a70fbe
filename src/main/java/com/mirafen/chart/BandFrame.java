/*
 * Positions a Band that forms one part of a CellSplitter. The splitter decides which part it is
 * (primary or tertiary), whether it is flipped, and which other part it pairs with. Geometry turns
 * on the selected flag: when set, edges span the paired part's x range at a y offset; otherwise
 * they span its y range at an x offset. Subclasses turn ratios, positions and indices into offsets
 * through the abstract methods, and setEdges, layoutPoint and layoutRange build points from those
 * offsets.
 */
package com.mirafen.chart;

abstract class BandFrame extends Band {
	CellSplitter host;
	/** The items the part draws over the plot. */
	final CellItemList item;

	BandFrame(CellSplitter splitter) {
		super(splitter.host);
		this.host = splitter;
		this.item = new CellItemList(splitter.host);
	}

	/** Drops the items collected for the part; the next draw collects them again. */
	void compactItems() {
		item.clearItems();
	}

	/**
	 * Only for direction 3 on a part that is not tertiary, the size is shifted by the gap between
	 * the paired part's edge and its getStart(). Every other case falls through to return the size
	 * unchanged. Example: selected, not reversed, owner x1 100, getStart 140 and size 50 give 100
	 * + 50 - 140 = 10.
	 */
	public int createCellDistribution(int position) {
		switch(this.getDirection()) {
		case 3:
			if(!this.host.isTertiary(this)) {
				BandFrame owner = this.getOwnerFrame();
				int end = owner.getStart();
				if(this.selected) {
					if(this.reversed) {
						position = end - (owner.bounds.x2 - position);
					} else {
						position = owner.bounds.x1 + position - end;
					}
				} else if(this.reversed) {
					position = owner.bounds.y1 + position - end;
				} else {
					position = end - (owner.bounds.y2 - position);
				}
			}
		default:
			return position;
		}
	}

	public com.mirafen.border.Span createBounds() {
		return new com.mirafen.border.Span();
	}

	public BandPainter createRenderer() {
		return new BandPainter(this);
	}

	public void layoutSpan(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, double ratio, boolean first) {
		this.setEdges(start, end, this.scaleRatio(ratio));
	}

	public void layoutSpanAt(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, int position, boolean first, boolean primarySide) {
		this.setEdges(start, end, this.offsetAt(position, primarySide));
	}

	/**
	 * Draws from the paired part's bounds: a horizontal segment across its width at row offset
	 * when selected, otherwise a vertical segment down its height at column offset.
	 */
	private void setEdges(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, int offset) {
		com.mirafen.border.Span frame = this.getFrameBounds();
		if(this.selected) {
			start.column = frame.x1;
			end.column = frame.x2;
			end.row = offset;
			start.row = offset;
		} else {
			end.column = offset;
			start.column = offset;
			start.row = frame.y1;
			end.row = frame.y2;
		}

	}

	/**
	 * Sets only the coordinate along the band from offsetOf. Directions 1 and 2 then move the
	 * other coordinate to the plot edge through reset, and direction 3 moves it to this band's own
	 * x1 or y1; any other direction leaves it as passed in.
	 */
	public void layoutPoint(com.mirafen.border.Point2 point, int index, int span) {
		int offset = this.offsetOf(index, span);
		if(this.selected) {
			point.row = offset;
		} else {
			point.column = offset;
		}

		switch(this.getDirection()) {
		case 1:
		case 2:
			this.reset(point);
			break;
		case 3:
			if(this.selected) {
				point.column = this.bounds.x1;
			} else {
				point.row = this.bounds.y1;
			}
		}

	}

	public void layoutRange(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, int position, int length, short style, boolean primarySide) {
		int offset = this.offsetAt(position, primarySide);
		if(this.selected) {
			start.column = this.bounds.x1;
			start.row = offset;
		} else {
			start.column = offset;
			start.row = this.bounds.y1;
		}

		this.createItemLayout(start, end, position, length, style);
	}

	/**
	 * Places the point just outside the host's extent by the painter's offset, centred along the
	 * band; reversed picks the right or left side when selected, and the top or bottom side
	 * otherwise.
	 */
	public void layoutItem(com.mirafen.border.AbstractCanvas canvas, com.mirafen.border.Point2 point) {
		int offset = this.renderer.measureOffset(canvas);
		if(this.selected) {
			point.column = this.reversed?this.host.getRight() + offset:this.host.originX - offset;
			point.row = this.bounds.y1 + this.getSpan() / 2;
		} else {
			point.column = this.bounds.x1 + this.getSpan() / 2;
			point.row = this.reversed?this.host.originY - offset:this.host.getBottom() + offset;
		}

	}

	public boolean canScroll() {
		return this.metrics.hasScroll();
	}

	/**
	 * For the tertiary part, true only when its flip differs from that of the secondary part;
	 * every other part gets true. isScrollable applies the same rule to isSelected.
	 */
	public boolean isPrintableNow() {
		return this.host.isTertiary(this)?this.isReversed() != this.host.secondary.isReversed():true;
	}

	public boolean isReversed() {
		return this.host.isFlipped(this);
	}

	public boolean isScrollable() {
		return this.host.isTertiary(this)?this.isSelected() != this.host.secondary.isSelected():true;
	}

	public boolean isSelected() {
		return this.host.resolveFlip(this);
	}

	/**
	 * Only a primary part with more than one series depends on the host index: the first index
	 * returns reversed, the last returns its negation and any middle index returns false.
	 */
	public boolean isFirstInGroup() {
		if(this.host.isPrimary(this)) {
			int seriesCount = this.getLayout().getSeriesCount();
			if(seriesCount > 1) {
				int index = this.host.getIndex();
				if(index == 0) {
					return this.reversed;
				}

				if(index == seriesCount - 1) {
					return !this.reversed;
				}

				return false;
			}
		}

		return true;
	}

	public boolean isExpanded() {
		return this.model.isHorizontal();
	}

	public boolean isCollapsed() {
		return this.model.isHorizontal();
	}

	/**
	 * A primary part also needs the paired part's model to be available.
	 */
	public boolean isVisible() {
		boolean visible = this.model.isShown();
		if(visible && this.host.isPrimary(this)) {
			visible = this.getOwnerFrame().model.isAvailable();
		}

		return visible;
	}

	public boolean hasSpacing() {
		return this.metrics.hasGap();
	}

	/**
	 * Moves the cross coordinate to the host extent: the column to the right edge or the origin
	 * when selected, and otherwise the row to the origin or the bottom, as leading chooses.
	 */
	public void reset(com.mirafen.border.Point2 point) {
		com.mirafen.border.Box extent = this.host.extent;
		if(this.selected) {
			point.column = this.leading?extent.getRight():extent.originX;
		} else {
			point.row = this.leading?extent.originY:extent.getBottom();
		}

	}

	abstract int ratioToPos(double ratio);

	abstract int getStart();

	abstract int sizeFromRatio(double ratio);

	abstract int getEnd();

	abstract int ratioToPosAt(double ratio, boolean first);

	abstract int offsetOf(int index, int span);

	abstract int offsetAt(int position, boolean primarySide);

	abstract int scaleRatio(double ratio);

	SeriesCollection getLayout() {
		return this.host.getHost();
	}

	private BandFrame getOwnerFrame() {
		return this.host.otherPart(this);
	}

	private com.mirafen.border.Span getFrameBounds() {
		return this.getOwnerFrame().bounds;
	}
}
