/*
 * Lays out, measures and draws a band tied to a CellBase model. The band holds SeriesGroup label
 * cells, four CellItemList tracks of mark spans and one PlotView slot per model cell. attach()
 * binds the model and metrics and matches the slots to the model's cells. updateFlags() caches the
 * boolean flags that the rest of the code reads. update() lets the sizer rebuild the cells and
 * resize the tracks. measure() reports the space needed, layoutParts() fills every span, and
 * render, renderWith and refresh draw them or, given a null canvas, hit-test them.
 */
package com.mirafen.chart;

public abstract class Band implements Drawable {
	public CellBase model;
	public BandMetrics metrics;
	public GridSheet sheet;
	public BandSizer sizer;
	public BandPainter renderer;
	public com.mirafen.border.Span bounds;
	public boolean enabled;
	public boolean drawable;
	public boolean expandable;
	public boolean reversed;
	public boolean leading;
	public boolean hasFrame;
	public boolean spaced;
	public boolean selected;
	public boolean fillsCell;
	public boolean printable;
	/**
	 * Allocated by syncCells with maxCells entries only when the band has more than one cell, and
	 * null otherwise; BandItem.layoutAt writes into it and createItemLayout reads it to pick a
	 * cell.
	 */
	int[] cellIndexMap;
	/**
	 * The tracks and their accessors cross names: getFooter* reads startTrack, getLeading* reads
	 * endTrack and getTrailing* reads footerTrack, while getHeader* reads headerTrack; startTrack
	 * and endTrack hold the right and left border marks, and headerTrack and footerTrack are
	 * hosted by the top and bottom borders.
	 */
	private CellItemList startTrack;
	private CellItemList endTrack;
	private CellItemList headerTrack;
	private CellItemList footerTrack;
	private com.mirafen.core.ObjectStore cells;
	/**
	 * Created lazily by syncSlots and set back to null when the model has no cells.
	 */
	private com.mirafen.core.ObjectStore slots;

	public Band(GridSheet sheet) {
		this.sheet = sheet;
		this.cells = new com.mirafen.core.ObjectStore(SeriesGroup.class);
		// The three factory methods run here, after sheet and cells are set but before any track
		// exists, so subclass overrides must not touch the tracks.
		this.bounds = this.createBounds();
		this.sizer = this.createSizer();
		this.renderer = this.createRenderer();
		this.startTrack = new CellItemList(this.sheet);
		this.startTrack.setDelegate(this, false);
		this.endTrack = new CellItemList(this.sheet);
		this.endTrack.setDelegate(this, false);
		this.headerTrack = new CellItemList(this.sheet, 1073741842, (short)7, false, true);
		this.headerTrack.setDelegate(this, true);
		this.footerTrack = new CellItemList(this.sheet, 1073741843, (short)8, false, true);
		this.footerTrack.setDelegate(this, true);
	}

	public abstract boolean isFixed(short type);

	public abstract BandSizer createSizer();

	public abstract BandPainter createRenderer();

	public abstract com.mirafen.border.Span createBounds();

	public abstract void layoutSpan(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, double ratio, boolean first);

	public abstract void layoutSpanAt(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, int position, boolean first, boolean primarySide);

	public abstract void layoutPoint(com.mirafen.border.Point2 point, int index, int span);

	public abstract void layoutRange(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, int position, int length, short style, boolean primarySide);

	public abstract void layoutItem(com.mirafen.border.AbstractCanvas canvas, com.mirafen.border.Point2 point);

	public abstract boolean canScroll();

	public abstract boolean isReversed();

	public abstract boolean hasSpacing();

	public abstract boolean isSelected();

	public abstract boolean isFirstInGroup();

	public abstract boolean isExpanded();

	public abstract boolean isCollapsed();

	public abstract boolean isVisible();

	public void addBounds(com.mirafen.border.Box box) {
		if(this.enabled && this.hasFrame) {
			// The loop body sits in the update clause, so drawAll(box) runs for each cell from the
			// last index down to 0.
			for(int index = this.getCellCount(); index-- > 0; this.getCell(index).drawAll(box)) {
				;
			}
		}

		if(this.hasFrameLayer()) {
			this.renderer.paintBox(box);
		}

	}

	/**
	 * Maps a summed label size to the size that measure() reserves; the base returns it unchanged
	 * and BandFrame may shift it.
	 */
	public int createCellDistribution(int position) {
		return position;
	}

	/**
	 * With a null canvas this is a hit test: a deferred visitor only records the band; otherwise a
	 * point inside bounds hits the band and returns, and anything else is passed to the end track
	 * and then the start track. With a canvas it fills bounds in the model's colour before drawing
	 * both tracks, in that same order.
	 */
	public void render(com.mirafen.border.AbstractCanvas canvas, BandVisitor visitor) {
		if(canvas == null) {
			if(visitor.isDeferred()) {
				visitor.visitBand(this);
			} else if(this.enabled && this.drawable) {
				if(this.bounds.containsPoint(visitor.pointX, visitor.pointY)) {
					visitor.hitBand(this);
					return;
				}

				this.endTrack.drawItems(canvas, visitor);
				this.startTrack.drawItems(canvas, visitor);
			}
		} else if(this.enabled && this.drawable) {
			canvas.setColor(this.model.getColorIndex());
			canvas.fill(this.bounds);
			this.endTrack.drawItems(canvas, visitor);
			this.startTrack.drawItems(canvas, visitor);
		}

	}

	/**
	 * Draws only the slots whose model closed state equals closed, so one call with each value
	 * covers all slots in two passes.
	 */
	public void renderWith(com.mirafen.border.AbstractCanvas canvas, BandVisitor visitor, boolean closed) {
		int count = this.getSlotCount();

		for(int index = 0; index < count; ++index) {
			PlotView view = this.getSlot(index);
			if(closed == view.model.isClosed()) {
				view.drawItems(canvas, visitor);
			}
		}

	}

	/**
	 * Depends only on drawable, not on enabled, unlike render.
	 */
	public void refresh(com.mirafen.border.AbstractCanvas canvas, BandVisitor visitor) {
		if(this.drawable) {
			this.footerTrack.drawItems(canvas, visitor);
			this.headerTrack.drawItems(canvas, visitor);
		}

	}

	/**
	 * Cells re-layout only when the band is enabled, framed and spaced, but the painter visits
	 * whenever one exists.
	 */
	public void repaint(com.mirafen.border.AbstractCanvas canvas, BandVisitor visitor) {
		int count;
		if(this.enabled && this.hasFrame && this.spaced) {
			count = this.getCellCount();

			for(int index = 0; index < count; ++index) {
				this.getCell(index).updateLayout(canvas, visitor);
			}
		}

		if(this.hasFrameLayer()) {
			this.renderer.visitPaint(canvas, visitor);
		}

	}

	public SeriesGroup getCell(int index) {
		return (SeriesGroup)this.cells.get(index);
	}

	public int getCellCount() {
		return this.cells.size();
	}

	/** The number of categories (positions) along the band, as its metrics count them. */
	public int getCount() {
		return this.metrics == null ? 0 : this.metrics.count();
	}

	PlotView getSlot(int index) {
		return (PlotView)this.slots.get(index);
	}

	/**
	 * Returns 0 until syncSlots has created the store.
	 */
	int getSlotCount() {
		return this.slots == null?0:this.slots.size();
	}

	/**
	 * The font size of the label format's cell; computeInset and computeSpan scale their lengths
	 * from it.
	 */
	public int getExtent() {
		return this.getParentNode().getCell().getFontSize();
	}

	/**
	 * Grows each side of size to at least what the band needs and never shrinks a side. With
	 * fillsCell, each cell's margin width plus one inset adds up on the right (leading) or left,
	 * and the sizer's size for the summed heights goes to top and bottom. Otherwise heights plus
	 * insets add up on top or bottom, and half the summed width goes left and right. Example,
	 * second branch: margins (40,12) and (30,10) with inset 8 give width 70 and height 38, so left
	 * and right become at least 35 unless printable.
	 */
	public void measure(com.mirafen.border.AbstractCanvas canvas, com.mirafen.border.Rect size) {
		if(this.enabled && this.hasFrame) {
			int inset = this.computeInset(canvas);
			if(this.fillsCell) {
				int totalWidth = 0;
				int totalHeight = 0;

				for(int index = this.getCellCount(); index-- > 0; ) {
					com.mirafen.border.Point2 margin = this.getCell(index).margin;
					totalWidth += margin.column + inset;
					totalHeight += margin.row;
				}

				int distributed = this.createCellDistribution(totalWidth);
				int extent = this.sizer.computeSize(totalHeight);
				if(this.leading) {
					size.right = Math.max(size.right, distributed);
				} else {
					size.left = Math.max(size.left, distributed);
				}

				size.bottom = Math.max(size.bottom, extent);
				size.top = Math.max(size.top, extent);
			} else {
				int totalWidth = 0;
				int totalHeight = 0;

				for(int index = this.getCellCount(); index-- > 0; ) {
					com.mirafen.border.Point2 margin = this.getCell(index).margin;
					totalWidth += margin.column;
					totalHeight += margin.row + inset;
				}

				int half = this.sizer.getHalfSize(totalWidth);
				int distributed = this.createCellDistribution(totalHeight);
				// a leading band runs along the top (see CellSplitter.layoutPart), its labels above it
				if(this.leading) {
					size.top = Math.max(size.top, distributed);
				} else {
					size.bottom = Math.max(size.bottom, distributed);
				}

				size.left = Math.max(size.left, half);
				size.right = Math.max(size.right, half);
			}

		}
	}

	public int computeInset(com.mirafen.border.AbstractCanvas canvas) {
		int extent = this.getExtent();
		// Takes 65% of the extent with fillsCell and 80% otherwise, truncated before device
		// conversion; for example, extent 10 gives 6 or 8.
		return canvas.toDeviceY(this.fillsCell?extent * 65 / 100:extent * 80 / 100);
	}

	public short getDirection() {
		// where the tick labels stand (c:tickLblPos): 0 none, 1 low, 2 high, 3 next to the axis
		return this.model.getMajorTicks().getLabelPosition();
	}

	public void reset(com.mirafen.border.Point2 point) {
	}

	public DrawingObject getParentNode() {
		return this.model.getLabelFormat();
	}

	public int getSpan() {
		// The length of bounds in y when fillsCell, otherwise in x.
		return this.fillsCell?this.bounds.y2 - this.bounds.y1:this.bounds.x2 - this.bounds.x1;
	}

	public SeriesGroup getFirstCell() {
		return this.getCell(0);
	}

	public int getHeaderCount() {
		return this.headerTrack.getItemCount();
	}

	public com.mirafen.border.Span getHeaderBounds(int index) {
		return this.headerTrack.getItem(index);
	}

	public int getFooterCount() {
		return this.startTrack.getItemCount();
	}

	public com.mirafen.border.Span getFooterBounds(int index) {
		return this.startTrack.getItem(index);
	}

	public int getTrailingCount() {
		return this.footerTrack.getItemCount();
	}

	public com.mirafen.border.Span getTrailingBounds(int index) {
		return this.footerTrack.getItem(index);
	}

	public int getLeadingCount() {
		return this.endTrack.getItemCount();
	}

	public com.mirafen.border.Span getLeadingBounds(int index) {
		return this.endTrack.getItem(index);
	}

	/**
	 * Items per position in the header and footer tracks and in each slot; the paint methods add a
	 * second item per position only when this is 2.
	 */
	public int getStep() {
		return 1;
	}

	/**
	 * Turns the anchor in start into a segment of the given length, along x with fillsCell and
	 * along y otherwise. Styles 1 and 2 extend to one side, which reversed swaps; style 3 extends
	 * both ways; any other style leaves start and end equal. Example: fillsCell, style 1, not
	 * reversed, anchor (100,50) and length 6 give (100,50) to (106,50).
	 */
	public void createItemLayout(com.mirafen.border.Point2 start, com.mirafen.border.Point2 end, int position, int length, short style) {
		int x = start.column;
		int y = start.row;
		int startX = x;
		int startY = y;
		int endX = x;
		int endY = y;
		if(this.fillsCell) {
			switch(style) {
			case 1:
				if(this.reversed) {
					startX = x - length;
				} else {
					endX = x + length;
				}
				break;
			case 2:
				if(this.reversed) {
					endX = x + length;
				} else {
					startX = x - length;
				}
				break;
			case 3:
				startX = x - length;
				endX = x + length;
			}
		} else {
			switch(style) {
			case 1:
				if(this.reversed) {
					endY = y + length;
				} else {
					startY = y - length;
				}
				break;
			case 2:
				if(this.reversed) {
					startY = y - length;
				} else {
					endY = y + length;
				}
				break;
			case 3:
				startY = y - length;
				endY = y + length;
			}
		}

		start.set(startX, startY);
		end.set(endX, endY);
		// With several cells, the segment is also adjusted by one cell: cellIndexMap[position]
		// when position is nonzero and inside the map, otherwise the last cell. Directions 1 and 2
		// first move both ends to the band edge through reset and pass leading; direction 3 passes
		// the original anchor and reversed.
		if(this.enabled && this.hasFrame && this.hasMultipleCells()) {
			int cellIndex;
			if(position != 0 && position < this.cellIndexMap.length) {
				cellIndex = this.cellIndexMap[position];
			} else {
				cellIndex = this.getCellCount() - 1;
			}

			SeriesGroup cell = this.getCell(cellIndex);
			switch(this.getDirection()) {
			case 1:
			case 2:
				this.reset(start);
				this.reset(end);
				cell.placeEdges(start, end, start.column, start.row, this.leading);
				break;
			case 3:
				cell.placeEdges(start, end, x, y, this.reversed);
			}
		}

	}

	public int computeSpan(com.mirafen.border.AbstractCanvas canvas, boolean primarySide) {
		int extent = this.getExtent();
		// Mark length is 30% of the extent on the primary side and 20% on the other, truncated.
		return canvas.toDeviceY(primarySide?extent * 30 / 100:extent * 20 / 100);
	}

	// Caches the layout flags derived from the model and metrics.
	public void updateFlags() {
		// Measure, layout and draw code read only these cached fields. Several take a predicate of
		// another name: selected comes from isExpanded, fillsCell from isCollapsed, reversed from
		// isSelected, leading from isReversed, spaced from isPrintableNow, printable from
		// canScroll and hasFrame from hasDirection.
		this.enabled = this.isVisible();
		this.drawable = this.isScrollable();
		this.hasFrame = this.hasDirection();
		this.expandable = this.hasSpacing();
		this.selected = this.isExpanded();
		this.fillsCell = this.isCollapsed();
		this.reversed = this.isSelected();
		this.leading = this.isReversed();
		this.spaced = this.isPrintableNow();
		this.printable = this.canScroll();
	}

	public void update(com.mirafen.border.AbstractCanvas canvas) {
		// The sizer's update ends with updateTracks, which sets the item counts that layoutParts
		// then fills.
		this.sheet.prepareCanvas(canvas, this.getParentNode());
		this.sizer.update(canvas);
	}

	/**
	 * Labels along a band that runs across (a selected band, see setEdges) may be rotated to fit.
	 */
	public boolean isSplittable() {
		return this.selected;
	}

	public boolean isFloating() {
		return false;
	}

	public boolean isPrintableNow() {
		return true;
	}

	// Whether the source the band shows is enabled, and stacked; a plain band has none of its own.
	public boolean isSourceEnabled() {
		return true;
	}

	public boolean isSourceStacked() {
		return false;
	}

	public boolean hasDirection() {
		return this.getDirection() != 0;
	}

	public boolean hasMultipleCells() {
		return this.getCellCount() > 1;
	}

	public boolean isScrollable() {
		return true;
	}

	/**
	 * Selects the right border on the primary side and the left border otherwise; true only when
	 * the band is enabled and that border is set.
	 */
	public boolean isActive(boolean primarySide) {
		BandBorder border = primarySide?this.model.getRightBorder():this.model.getLeftBorder();
		return this.enabled && border.isSet();
	}

	/**
	 * Order: slot spans, then the primary tracks, then the secondary tracks, then the cells
	 * without relayout, and last the painter.
	 */
	public void layoutParts(com.mirafen.border.AbstractCanvas canvas) {
		this.paintTrailing(canvas);
		this.paintHeaders(canvas);
		this.paintFooters(canvas);
		this.paintCells(canvas, false);
		if(this.hasFrameLayer()) {
			this.renderer.layout(canvas);
		}

	}

	public void paintCells(com.mirafen.border.AbstractCanvas canvas, boolean relayout) {
		if(this.enabled && this.hasFrame) {
			this.sheet.prepareCanvas(canvas, this.getParentNode());
			int count = this.getCellCount();

			for(int index = 0; index < count; ++index) {
				this.getCell(index).layoutAt(canvas, relayout);
			}
		}

	}

	/**
	 * The header and footer tracks are hosted by the top and bottom borders, and the start and end
	 * tracks by the model itself; the label direction is pushed into the new metrics before the
	 * slots are matched.
	 */
	public void attach(CellBase model) {
		this.model = model;
		this.metrics = model.getContent();
		this.metrics.setDirection(this.getDirection());
		this.headerTrack.setHost(model.getTopBorder());
		this.startTrack.setHost(model);
		this.footerTrack.setHost(model.getBottomBorder());
		this.endTrack.setHost(model);
		this.syncSlots();
	}

	/**
	 * Grows the store with new PlotViews only for indices past the old count, then rebinds every
	 * view to the model cell at its index.
	 */
	void syncSlots() {
		int count = this.model.getCellCount();
		if(count > 0) {
			if(this.slots == null) {
				this.slots = new com.mirafen.core.ObjectStore(PlotView.class);
			}

			int current = this.getSlotCount();
			if(current != count) {
				this.slots.resize(count, true);

				for(int index = current; index < count; ++index) {
					this.slots.set(index, new PlotView(this));
				}
			}

			for(int index = 0; index < count; ++index) {
				this.getSlot(index).setModel(this.model.getCell(index));
			}
		} else if(this.slots != null) {
			this.slots.clear();
			this.slots = null;
		}

	}

	/**
	 * Header and footer tracks get step items per position of the primary or secondary size when
	 * the top or bottom border is visible; start and end tracks get one item per position when
	 * isActive holds. Example: primary size 5, step 2 and a visible top border give headerTrack 10
	 * items.
	 */
	void updateTracks() {
		int primarySize = this.metrics.sizeOf(true);
		int secondarySize = this.metrics.sizeOf(false);
		int step = this.getStep();
		this.headerTrack.setItemCount(this.model.getTopBorder().isVisible()?primarySize * step:0);
		this.startTrack.setItemCount(this.isActive(true)?primarySize:0);
		this.footerTrack.setItemCount(this.model.getBottomBorder().isVisible()?secondarySize * step:0);
		this.endTrack.setItemCount(this.isActive(false)?secondarySize:0);
	}

	/**
	 * Keeps one SeriesGroup per metrics level. maxCells is 0 unless the band is enabled and
	 * framed, and the index map is reallocated only when its length changes. All cells attach
	 * first; then, with several cells, every cell after the first refreshes its items.
	 */
	void syncCells() {
		int count = this.metrics.getLevelCount();
		int maxCells = this.enabled && this.hasFrame?this.metrics.maxCells():0;
		this.ensureCells(count);
		boolean multiple = this.hasMultipleCells();
		if(multiple) {
			if(this.cellIndexMap == null || this.cellIndexMap.length != maxCells) {
				this.cellIndexMap = new int[maxCells];
			}
		} else {
			this.cellIndexMap = null;
		}

		int index;
		for(index = 0; index < count; ++index) {
			this.getCell(index).attachChildren(index, maxCells);
		}

		if(multiple) {
			for(index = 1; index < count; ++index) {
				this.getCell(index).refreshItems();
			}
		}

	}

	/**
	 * Existing cells are kept; new SeriesGroups fill only the indices past the old count.
	 */
	void ensureCells(int count) {
		int current = this.getCellCount();
		if(current != count) {
			this.cells.resize(count, true);

			for(int index = current; index < count; ++index) {
				this.cells.set(index, new SeriesGroup(this));
			}
		}

	}

	boolean isLayoutReady() {
		return true;
	}

	private boolean hasFrameLayer() {
		return this.renderer != null;
	}

	/**
	 * Lays out the primary side. headerCount counts positions, so with step 2 the second item for
	 * position i goes to index headerCount + i. Start-track marks use the right border's style and
	 * the longer primary span. The loop runs to the larger of the two counts, and both points come
	 * from the sheet and are followed by one endSession(2).
	 */
	private void paintHeaders(com.mirafen.border.AbstractCanvas canvas) {
		int step = this.getStep();
		int headerCount = this.getHeaderCount() / step;
		int footerCount = this.getFooterCount();
		boolean hasHeaders = headerCount > 0;
		boolean hasFooters = footerCount > 0;
		boolean paired = step == 2;
		if(hasHeaders || hasFooters) {
			BandBorder border = this.model.getRightBorder();
			com.mirafen.border.Point2 start = this.sheet.newPoint();
			com.mirafen.border.Point2 end = this.sheet.newPoint();
			short style = border.getStyle();
			int span = this.computeSpan(canvas, true);
			int count = Math.max(headerCount, footerCount);

			for(int index = 0; index < count; ++index) {
				int position = this.metrics.positionOf(index, true);
				if(hasHeaders) {
					this.layoutSpanAt(start, end, position, true, true);
					this.getHeaderBounds(index).setFromPoints(start, end);
					if(paired) {
						this.layoutSpanAt(start, end, position, false, true);
						this.getHeaderBounds(headerCount + index).setFromPoints(start, end);
					}
				}

				if(hasFooters) {
					this.layoutRange(start, end, position, span, style, true);
					this.getFooterBounds(index).setFromPoints(start, end);
				}
			}

			this.sheet.endSession(2);
		}
	}

	/**
	 * Mirrors paintHeaders for the secondary side: footerTrack and endTrack, with the left
	 * border's style and the shorter secondary span.
	 */
	private void paintFooters(com.mirafen.border.AbstractCanvas canvas) {
		int step = this.getStep();
		int trailingCount = this.getTrailingCount() / step;
		int leadingCount = this.getLeadingCount();
		boolean hasTrailing = trailingCount > 0;
		boolean hasLeading = leadingCount > 0;
		boolean paired = step == 2;
		if(hasLeading || hasTrailing) {
			BandBorder border = this.model.getLeftBorder();
			com.mirafen.border.Point2 start = this.sheet.newPoint();
			com.mirafen.border.Point2 end = this.sheet.newPoint();
			short style = border.getStyle();
			int span = this.computeSpan(canvas, false);
			int count = Math.max(trailingCount, leadingCount);

			for(int index = 0; index < count; ++index) {
				int position = this.metrics.positionOf(index, false);
				if(hasTrailing) {
					this.layoutSpanAt(start, end, position, true, false);
					this.getTrailingBounds(index).setFromPoints(start, end);
					if(paired) {
						this.layoutSpanAt(start, end, position, false, false);
						this.getTrailingBounds(trailingCount + index).setFromPoints(start, end);
					}
				}

				if(hasLeading) {
					this.layoutRange(start, end, position, span, style, false);
					this.getLeadingBounds(index).setFromPoints(start, end);
				}
			}

			this.sheet.endSession(2);
		}
	}

	/**
	 * Gives each slot step items and sets them from its model's ratio: item 0 with first true, and
	 * item 1 with first false when step is 2.
	 */
	private void paintTrailing(com.mirafen.border.AbstractCanvas canvas) {
		int count = this.getSlotCount();
		if(count > 0) {
			int step = this.getStep();
			boolean paired = step == 2;
			com.mirafen.border.Point2 start = this.sheet.newPoint();
			com.mirafen.border.Point2 end = this.sheet.newPoint();

			for(int index = 0; index < count; ++index) {
				PlotView view = this.getSlot(index);
				view.setItemCount(step);
				double ratio = view.model.getRatio();
				this.layoutSpan(start, end, ratio, true);
				view.getItem(0).setFromPoints(start, end);
				if(paired) {
					this.layoutSpan(start, end, ratio, false);
					view.getItem(1).setFromPoints(start, end);
				}
			}

			this.sheet.endSession(2);
		}
	}

	public DragListener hitTest(DelayedTask task) {
		return null;
	}

	/**
	 * size needs at least two entries: the model's cell type goes to index 0 and its second state
	 * to index 1.
	 */
	public void getSizeInto(int[] size) {
		size[0] = this.model.getCellType();
		size[1] = this.model.getSecondState();
	}

	public Object getModel() {
		return this.model;
	}

	public String getName() {
		return this.sizer.getLabel();
	}

	public short getKind() {
		return 5;
	}

	public void draw(com.mirafen.border.Region region) {
		BandVisitor.fillRegion(region, this.bounds, true, true);
	}

	public boolean isOverlay() {
		return false;
	}

	public boolean isEnabled() {
		return this.enabled;
	}
}
