package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Cell2;
import com.mirafen.border.ImageMap;
import com.mirafen.border.Point2;
import com.mirafen.core.NodeArray;

/**
 * Stack of cell editors, one per model entry. The model position decides where it is placed, and
 * its space is reserved in the cell area.
 */
class PageStack extends CellView {
	/**
	 * Pages (cell editors).
	 */
	NodeArray pages;

	/**
	 * True, if the pages have to be synced with the model.
	 */
	private boolean needsSync;

	/**
	 * Largest page size. This is updated every time the pages are measured.
	 * The max size is used to layout the pages in a grid or in a row.
	 */
	private Cell2 maxSize = new Cell2();

	/**
	 * Summed page size. This is updated every time the pages are measured.
	 * The total size is used to limit the maximum size.
	 */
	private Cell2 totalSize = new Cell2();

	/**
	 * True, if the pages were laid out again to avoid the header.
	 */
	private boolean wrapped;

	/**
	 * The sheet the pages are laid out on (CellView's grid, set before this initializer runs).
	 */
	final GridSheet PageHelper = grid;

	/**
	 * Creates a new page stack.
	 * 
	 * @param sheet
	 *            owner.
	 */
	PageStack(final GridSheet sheet) {
		super(sheet);
		pages = new NodeArray(CellEditor.class);
		// Pages start empty; the first flushPending call creates them from the model.
		reset();
	}

	/**
	 * Returns true, if the stack contains one or more pages.
	 * 
	 * @return true, if the stack contains one or more pages.
	 */
	@Override
	public boolean hasChildren() {
		// A hidden model reports no pages and leaves any pending sync for later.
		if (getModel().isVisible()) {
			flushPending();
			return getPageCount() > 0;
		} else {
			return false;
		}
	}

	/**
	 * Updates the size from the bounds of the model, if it defines any.
	 */
	@Override
	public void layout(final BoundedShape g, final int c, final int r) {
		// Only recomputes while the root has no valid position; manual bounds from the model take
		// precedence over the measured size.
		if (!g.isPositionValid()) {
			Box e = getModel().getManualBounds();
			if (e.isEmpty()) {
				super.layout(g, c, r);
			} else {
				width = PageHelper.toPixelWidth(e.width);
				height = PageHelper.toPixelHeight(e.height);
			}
		}
	}

	// events..........................................................................

	/**
	 * Returns the drawing object.
	 */
	@Override
	protected VarianceAccumulator getAccumulator() {
		return getModel();
	}

	/**
	 * Returns the drawing object.
	 */
	@Override
	protected DrawingObject getDrawingObject() {
		return getModel();
	}

	/**
	 * Returns the topmost drawing object.
	 */
	@Override
	protected BoundedShape getShape() {
		return getModel().getBoundedShape();
	}

	/**
	 * Draws all pages.
	 */
	@Override
	void paintChildren(final AbstractCanvas canvas) {
		// Pages are painted inside a legend image map node, which is popped after the loop so
		// later shapes are not attached to it.
		ImageMap h = canvas.getImageMaps().create(ChartElementType.LEGEND);
		h.setOwner(this);
		canvas.setCurrentNode(h);

		int n = getPageCount();
		for (int i = 0; i < n; i++) {
			CellEditor page = getPage(i);
			page.addImageMapEntry(canvas, i, isChildVisible(page));
		}
		canvas.popNode();
	}

	/**
	 * Updates position and titles.
	 */
	@Override
	void updateLayout() {
		// The scroll band is taken out of the top inset for the update and put back after;
		// adjustScroll calls must come in true/false pairs.
		adjustScroll(true);
		PageHelper.invalidate(this, hasContent(), !wrapped);
		adjustScroll(false);
	}

	/**
	 * Syncs and draws pages as necessary.
	 */
	void processInput(final AbstractCanvas canvas) {
		flushPending();

		// Layout runs only when requested, and the flag is cleared only after both passes and the
		// summary.
		if (PageHelper.needsLayout) {
			wrapped = false;
			drawPages(canvas);
			if (needsNewPage()) {
				// The second pass measures against the height below the header, since applyScroll
				// discounts it when wrapped. Centering is cancelled so dragPages keeps this
				// position.
				wrapped = true;
				drawPages(canvas);
				PageHelper.needsCentering = false;
			}
			drawSummary(canvas);
			PageHelper.needsLayout = false;
		}
	}

	/**
	 * Centers the pages on the cell area, if requested.
	 */
	void dragPages(final AbstractCanvas canvas) {
		// Requested by layoutPages for positions 0, 2, 3 and 4, and applied after arrangePages has
		// shrunk the cell area.
		if (PageHelper.needsCentering) {
			SheetPrinter cell = getCell();
			Box e = cell.getInnerBounds();

			if (!cell.contains(e)) {
				int x = this.originX, y = this.originY;
				adjustScroll(true);
				// Positions 0 and 2 recentre horizontally, 3 and 4 vertically, on the inner
				// bounds. Example: inner x 100, width 600 and stack width 200 give originX 300.
				switch (getModel().getPosition()) {
				case 0:
				case 2:
					this.originX = e.originX + (e.width - width) / 2;
					break;

				case 3:
				case 4:
					this.originY = e.originY + (e.height - height) / 2;
					break;

				default:
					break;
				}
				adjustScroll(false);

				// A recentred stack that overlaps the header returns to its old origin.
				if (needsNewPage()) {
					// restore original
					this.originX = x;
					this.originY = y;
				} else {
					// Pages were placed at the old origin, so they are shifted by the same delta;
					// e.g. originX 120 to 300 moves every page 180 to the right.
					revalidate();

					// save delta
					x = this.originX - x;
					y = this.originY - y;
					if ((x != 0) || (y != 0)) {
						scrollBy(x, y);
					}
				}
			}
			// Cleared in every case, so centering happens at most once per layout.
			PageHelper.needsCentering = false;
		}
	}

	/**
	 * Handles an event envelope.
	 * 
	 * @param canvas
	 *            canvas, or null to only pass the visitor to the pages.
	 */
	void handleEvent(final AbstractCanvas canvas, final BandVisitor b) {
		// A null canvas means no drawing. Global visitors reach every page; others reach only the
		// visible pages of a showing stack, with the visible size stored in the visitor.
		if (canvas == null) {
			if (b.isGlobal()) {
				if (!b.skips(this)) {
					flushPending();
					dispatchEvent(canvas, b, false);
				}
			} else if (hasChildren() && PageHelper.isShowing(this)) {
				// prepare
				applyScroll(b);

				// dispatch
				dispatchEvent(canvas, b, true);
			}
		} else {
			// draw
			if (hasChildren()) {
				// Layout and centering must come before paint so pages are drawn at their final
				// bounds.
				processInput(canvas);
				dragPages(canvas);
				if (PageHelper.isShowing(this)) {
					paint(canvas);
					dispatchEvent(canvas, b, true);
				}
			}
		}
	}

	/** The stack takes part in the sheet's painting and visitor passes through handleEvent. */
	@Override
	public void visit(final AbstractCanvas canvas, final BandVisitor visitor) {
		handleEvent(canvas, visitor);
	}

	/**
	 * Dispatches event envelope.
	 */
	void dispatchEvent(final AbstractCanvas canvas, final BandVisitor b,
		final boolean filter) {
		if (canvas != null) {
			canvas.flushPending();

			// The clip uses the bounds without the scroll offset; the second translate undoes the
			// first, so this view's bounds are unchanged afterwards.
			translate(-PageHelper.scrollX, -PageHelper.scrollY);
			canvas.clip(this);
			translate(PageHelper.scrollX, PageHelper.scrollY);
		}
		int n = getPageCount();
		for (int i = 0; i < n; i++) {
			CellEditor page = getPage(i);
			// only visible pages, if filtered
			if (!filter || isChildVisible(page)) {
				page.draw(canvas, b);
			}
		}

		// Closes the layer opened by the clip above.
		if (canvas != null) {
			canvas.endLayer();
		}
	}

	// layer interface.................................................................

	/**
	 * Returns the model.
	 */
	GroupDrawingObject getModel() {
		return PageHelper.getLegendModel();
	}

	/**
	 * Marks the pages for sync.
	 */
	void reset() {
		// The sync is deferred until the pages are next needed.
		needsSync = true;
	}

	/**
	 * Returns true, if the root shape has a valid position.
	 */
	@Override
	boolean hasContent() {
		return getShape().isPositionValid();
	}

	/**
	 * Returns true, if the model lays the pages out vertically.
	 */
	boolean isFlowing() {
		return getModel().isVertical();
	}

	/**
	 * Updates the model visibility.
	 */
	@Override
	void setVisible(final boolean b) {
		super.setVisible(b);
		if (!b) {
			// Hiding also notifies the model.
			getModel().onHidden();
		}
	}

	// helper..........................................................................

	/**
	 * Applies or removes the scroll offset while scrolling.
	 * 
	 * @param b
	 *            true to remove the offset, false to restore it.
	 */
	private void adjustScroll(final boolean b) {
		// Has an effect only while scrolling: true removes the band height from the top inset,
		// false adds it back.
		if (PageHelper.isScrolling()) {
			int n = getSettings().height;
			insetTop(b ? -n : n);
		}
	}

	/**
	 * Syncs pages if necessary.
	 */
	private void flushPending() {
		if (needsSync) {
			syncPages();
			needsSync = false;
		}
	}

	/**
	 * Positions the stack on the sheet according to the model position.
	 */
	private void layoutPages() {
		// Positions 0, 2, 3 and 4 request centering from dragPages; 1, 5, 6, 8 and 9 are fixed
		// against margins. Any other value leaves the origin as it is.
		PageHelper.needsCentering = false;

		if (PageHelper.active) {
			SheetPrinter cell = getCell();

			// get margin
			int m = PageHelper.marginX, h = PageHelper.marginY;

			adjustScroll(true);

			switch (getModel().getPosition()) {
			// Example for position 0: sheet height 500, stack height 80 and margin 10 give originY
			// 410.
			case 0:
				originX = cell.originX + (cell.width - width) / 2;
				originY = PageHelper.height - height - h;
				PageHelper.needsCentering = true;
				break;

			case 1:
				originX = PageHelper.width - width - m;
				// A stack shorter than half the visible height sits at the top margin; taller ones
				// are centered vertically in the cell area.
				if (isNarrow()) {
					originY = h;
				} else {
					originY = cell.originY + (cell.height - height) / 2;
				}
				break;

			case 2: {
				originX = cell.originX + (cell.width - width) / 2;
				SheetHeader header = PageHelper.getHeader();
				// below the header, if it is shown
				originY = header.isShown() ? header.getBottom() + h : h;
				PageHelper.needsCentering = true;
				break;
			}

			case 3:
				originX = PageHelper.width - width - m;
				originY = cell.originY + (cell.height - height) / 2;
				PageHelper.needsCentering = true;
				break;

			case 4:
				originX = m;
				originY = cell.originY + (cell.height - height) / 2;
				PageHelper.needsCentering = true;
				break;

			case 5:
				originX = PageHelper.width - width - m;
				originY = h;
				break;

			case 6:
				originX = PageHelper.width - width - m;
				originY = PageHelper.height - height - h;
				break;

			case 8:
				originX = m;
				originY = h;
				break;

			case 9:
				originX = m;
				originY = PageHelper.height - height - h;
				break;

			default:
				break;
			}
			adjustScroll(false);
		}
	}

	/**
	 * Removes the space taken by the stack from the cell area.
	 */
	private void arrangePages() {
		// Each side reserves the stack size plus spacing, e.g. width 120 and spacing 8 take 128
		// from the cell width. Cases must match layoutPages: a narrow stack at position 1 also
		// takes its height from the top.
		if (PageHelper.active) {
			SheetPrinter c = getCell();

			// get spacing
			int m = PageHelper.spacingX, h = PageHelper.spacingY;

			adjustScroll(true);
			switch (getModel().getPosition()) {
			case 0:
				c.height -= height + h;
				break;

			case 1:
				c.width -= width + m;
				if (isNarrow()) {
					c.insetTop(height + h);
				}
				break;

			case 2:
				c.insetTop(height + h);
				break;

			case 3:
			case 5:
			case 6:
				c.width -= width + m;
				break;

			case 4:
			case 8:
			case 9:
				c.insetLeft(width + m);
				break;

			default:
				break;
			}
			adjustScroll(false);
		}
	}

	/**
	 * Requires an active helper and a model that allows scrolling; only then may sizes exceed the
	 * window caps below.
	 */
	public boolean isScrollable() {
		return PageHelper.active && getModel().allowsScrolling();
	}

	/**
	 * Stores the visible size of the sheet in the point.
	 * 
	 * @param b
	 *            receives the size; the header is left out, if the pages
	 *            were wrapped.
	 */
	private void applyScroll(final Point2 b) {
		PageHelper.getVisibleSize(b);

		// discount the header
		if (wrapped) {
			// With wrapped pages the height down to the header bottom is excluded, e.g. header
			// bottom 60 and originY 20 remove 40.
			b.row -= (PageHelper.getHeader().getBottom() - PageHelper.originY);
		}
	}

	// pages...........................................................................

	/**
	 * A page is shown while it overlaps the stack's clip: the stack bounds moved back by the
	 * scroll offset, as dispatchEvent clips them.
	 */
	private boolean isChildVisible(final CellEditor page) {
		return page.overlapsBox(originX - PageHelper.scrollX, originY - PageHelper.scrollY, width, height);
	}

	/** A page is current, and takes input, while it is shown in the stack. */
	boolean isCurrent(final CellEditor page) {
		return isChildVisible(page);
	}

	private CellEditor getPage(final int n) {
		return (CellEditor) pages.get(n);
	}

	private int getPageCount() {
		return pages.size();
	}

	// model...........................................................................

	private SheetPrinter getCell() {
		return PageHelper.getCellArea();
	}

	private ScrollBounds getSettings() {
		return PageHelper.getView().getScrollBounds();
	}

	private void syncPages() {
		GroupDrawingObject model = getModel();
		model.layoutChildren();

		// get model and matching pages
		int np = getPageCount();
		int nm = model.getChildCount();

		// add/remove pages
		if (np != nm) {
			// Resizing keeps existing editors and only new slots get fresh ones. Every editor is
			// then given its entry again, so indices follow the model.
			pages.setSize(nm, true);

			// add new pages
			for (int i = np; i < nm; i++) {
				pages.set(i, new CellEditor(PageHelper));
			}
		}

		// sync entries
		for (int i = 0; i < nm; i++) {
			getPage(i).setModel(model.getChild(i));
		}
	}

	// helper..........................................................................

	/**
	 * Returns true, if the stack overlaps the shown header.
	 */
	private boolean needsNewPage() {
		// Only applies with wrapping enabled and a visible header.
		return PageHelper.isWrapEnabled() && PageHelper.getHeaderModel().isVisible()
			&& PageHelper.getHeader().overlaps(this);
	}

	private boolean isNarrow() {
		Point2 g = PageHelper.obtainPoint();
		applyScroll(g);
		int n = g.row;
		PageHelper.releasePoint();
		// Example: a visible height of 600 makes any stack under 300 narrow.
		return height < (n / 2);
	}

	private boolean usesLargeZoom() {
		return PageHelper.getWorkbook().getPreferences().isLargeZoom();
	}

	private void drawPages(final AbstractCanvas canvas) {
		// Pages are measured first because layoutPages uses the size computed here; the model
		// keeps that size in canvas scale.
		measure(canvas);
		layoutPages();

		// save size
		GroupDrawingObject model = getModel();
		model.setBounds(canvas.scaleWidth(width), canvas.scaleHeight(height));
		revalidate();
	}

	private void drawSummary(final AbstractCanvas canvas) {
		// The cell area is reduced before the pages are placed in the grid.
		arrangePages();
		layoutGrid();
	}

	private void layoutGrid() {
		int totalWidth = totalSize.row;
		int total = getPageCount();
		// One row when the summed page width fits the stack width.
		boolean row = totalWidth <= this.width;
		int cols, rows;
		if (row) {
			cols = total;
			rows = 1;
		} else {
			Point2 g = PageHelper.obtainPoint();
			computeGrid(true, this.width, g);
			cols = g.column;
			rows = g.row;
			PageHelper.releasePoint();
		}

		int width = maxSize.row, height = maxSize.col;
		if (row) {
			int left = this.originX, top = this.originY;
			if (this.height - height > 0) {
				top += (this.height - height) / 2;
			}

			// distribute evenly..
			int distance = (this.width - totalWidth) / total, half = distance / 2;
			for (int i = 0; i < total; i++) {
				CellEditor page = getPage(i);

				// position
				page.setBounds(left + half, top, page.width, height);
				left += page.width + distance;
			}
		} else {
			int dx, dy, cw, ch;
			// With a valid root position, pages are packed at the largest page size. Otherwise the
			// stack is cut into equal cells with each page centered.
			if (hasContent()) {
				dx = 0;
				dy = 0;
				cw = width;
				ch = height;
			} else {
				cw = this.width / cols;
				ch = this.height / rows;
				dx = (cw - width) / 2;
				dy = (ch - height) / 2;

				// A cell narrower than the page narrows the page to the cell width and drops both
				// offsets.
				if (dx < 0) {
					dy = 0;
					dx = 0;
					width = cw;
				}
				// Without vertical room, the page height becomes the larger of page and cell
				// height.
				if (dy <= 0) {
					dy = 0;
					height = ch = Math.max(height, ch);
				}
			}

			int left = dx + this.originX;
			int top = dy + this.originY;

			int i = 0;
			for (int iy = 0; iy < rows; iy++) {
				// Fills row by row; the last row may be partly empty.
				for (int ix = 0; (ix < cols) && (i != total); ix++) {
					getPage(i++).setBounds(left + ix * cw, top + iy * ch, width, height);
				}
			}
		}
	}

	/**
	 * Vertical large zoom uses a grid up to half the width; vertical normal uses one column up to
	 * 35% of the width. Horizontal uses one row if it fits, else a grid up to half the height.
	 * Height caps apply only when not scrollable.
	 */
	private void computeSize(final int sw, final int sh) {
		// update width & height to reflect single page: used by caller.
		int w = maxSize.row;

		// if we're scrolling, grow the window size.
		if (PageHelper.isScrolling()) {
			// While scrolling, a page is at least as wide as the scroll bounds.
			w = Math.max(w, getSettings().width);
		}
		int h = maxSize.col;

		if (isFlowing()) {
			if (usesLargeZoom()) {
				Point2 p = PageHelper.obtainPoint();

				// determine cell metrics using height.
				computeGrid(false, sh, p);
				this.width = p.column * w;
				this.height = p.row * h;

				int maxWidth = sw * 50 / 100;

				if ((this.width > maxWidth) && !isScrollable()) {
					computeGrid(true, maxWidth, p);
					this.width = p.column * w;
					this.height = p.row * h;
				}
				PageHelper.releasePoint();

				// resize to fit window
				if ((this.height > sh) && !isScrollable()) {
					this.height = sh;
				}
			} else {
				this.width = w;
				this.height = h * getPageCount();

				int maxWidth = sw * 35 / 100;
				if (this.width > maxWidth) {
					this.width = maxWidth;
				}

				// resize to fit window
				if ((this.height > sh) && !isScrollable()) {
					this.height = sh;
				}
			}
		} else {
			// use real size if small.
			if (totalSize.row <= sw) {
				this.width = totalSize.row;
				this.height = h;
			} else {
				Point2 g = PageHelper.obtainPoint();

				computeGrid(true, sw, g);
				this.width = g.column * w;
				this.height = g.row * h;
				PageHelper.releasePoint();
			}

			int maxHeight = sh * 50 / 100;
			if ((this.height > maxHeight) && !isScrollable()) {
				this.height = maxHeight;
			}
		}
	}

	/**
	 * Per-page limits are percentages of the visible size matching the caps in computeSize. The
	 * maxSize and totalSize set here feed computeGrid, computeSize, layoutGrid and finish.
	 */
	private void measure(final AbstractCanvas canvas, final int sw, final int sh) {
		int width, height;

		GroupDrawingObject model = getModel();
		if (hasContent()) {
			if (isFlowing()) {
				if (usesLargeZoom()) {
					width = sw * 50 / 100;
					height = sh * 40 / 100;
				} else {
					width = sw * 35 / 100;
					height = sh * 40 / 100;
				}
			} else {
				width = sw * 100 / 100;
				height = sh * 40 / 100;
			}
		} else {
			width = this.width;
			height = sh * 40 / 100;
		}

		int w = 0, h = 0;
		int tw = 0, th = 0;
		// Each page is measured at the stack's text size (in percent).
		boolean linkUpdate = model.isLinked();
		for (int i = 0, n = getPageCount(); i < n; i++) {
			CellEditor page = getPage(i);
			page.layout(canvas, width, height, level, linkUpdate);
			w = Math.max(w, page.width);
			h = Math.max(h, page.height);
			tw += page.width;
			th += page.height;
		}

		// update
		this.maxSize.row = w;
		this.maxSize.col = h;
		this.totalSize.row = tw;
		this.totalSize.col = th;
	}

	private void computeGrid(final boolean w, final int size,
		final Point2 anchor) {

		// determine grid layout
		int rows, columns;
		int total = getPageCount();

		if (w) {
			// Example with w true: 7 pages, size 300 and widest 100 fit 3 per row, giving 3 rows
			// and 3 columns. If none fit, all pages go in one column. maxSize must be nonzero
			// here.
			rows = size / maxSize.row;
			if (rows <= 0) {
				rows = total;
			} else {
				rows = (total + rows - 1) / rows;
			}
			columns = (total + rows - 1) / rows;
		} else {
			// Same with heights: the count fitting in size sets how many pages go in each column.
			columns = size / maxSize.col;
			if (columns <= 0) {
				columns = total;
			} else {
				columns = (total + columns - 1) / columns;
			}
			rows = (total + columns - 1) / columns;
		}
		anchor.row = rows;
		anchor.column = columns;
	}

	private void scrollBy(final int dx, final int dy) {
		// Moves each page by the same delta so the grid follows a changed origin.
		for (int i = getPageCount(); i-- > 0;) {
			getPage(i).moveBy(dx, dy);
		}
	}

	// cell view.......................................................................

	/**
	 * Returns the model as the target.
	 */
	@Override
	public Object getTarget() {
		return getModel();
	}

	/**
	 * Returns the text for the spacer.
	 */
	@Override
	public String getLabel() {
		return PageHelper.getString(1073741836);
	}

	/**
	 * Returns the spacer type.
	 */
	@Override
	public short getType() {
		return 4;
	}

	/**
	 * Returns true, if the button is enabled.
	 */
	@Override
	public boolean isEnabled() {
		return !PageHelper.getWorkbook().isProtected();
	}

	/**
	 * Returns true, if the spacer can show a more state.
	 */
	@Override
	public boolean hasMore(final AbstractCanvas c) {
		boolean more = false;

		// Only a scrollable stack can report more; the thresholds are the caps computeSize applies
		// when not scrollable.
		if (isScrollable()) {
			Point2 g = PageHelper.obtainPoint();
			applyScroll(g);
			int sw = g.column;
			int sh = g.row;
			PageHelper.releasePoint();

			// test logical size
			if (isFlowing()) {
				if (usesLargeZoom()) {
					int max = sw * 50 / 100;
					more = width > max;
				} else {
					more = height > sh;
				}
			} else {
				int max = sh * 50 / 100;
				more = height > max;
			}
		}
		return more;
	}

	// measure.........................................................................

	/**
	 * Returns the number of pages.
	 */
	@Override
	public int getCount() {
		return getPageCount();
	}

	// get.............................................................................

	/**
	 * Returns the page width.
	 */
	@Override
	public int getValueAt(final int i) {
		return getPage(i).getLogicalWidth();
	}

	// set.............................................................................

	/**
	 * Updates the cell editor.
	 */
	@Override
	public void setPosition(final AbstractCanvas c, final int i) {
		getPage(i).revalidate();
	}

	/**
	 * Measures the pages.
	 */
	@Override
	public void measure(final AbstractCanvas c) {
		Point2 g = PageHelper.obtainPoint();
		applyScroll(g);
		int sw = g.column;
		int sh = g.row;
		PageHelper.releasePoint();

		// measure pages using window width & height.
		measure(c, sw, sh);
		// computeSize runs only with a valid root position; otherwise the size from layout stays.
		if (hasContent()) {
			computeSize(sw, sh);
		}
	}

	/**
	 * Limits the size to the visible pages and marks the last visible page.
	 */
	@Override
	public void finish(final AbstractCanvas c) {
		Point2 g = PageHelper.obtainPoint();
		applyScroll(g);
		int sw = g.column;
		int sh = g.row;
		PageHelper.releasePoint();

		Point2 p;

		// The page height must be nonzero for the divisions below.
		int pw = maxSize.row, ph = maxSize.col;
		if (isFlowing()) {
			// determine reference width using a percentage of the scroll width.
			if (usesLargeZoom()) {
				int w = sw * 50 / 100;
				p = PageHelper.obtainPoint();
				computeGrid(true, w, p);
				this.width = p.column * pw;

				// determine number of pages to show
				int measure = Math.min(getPageCount(), sh / ph);
				// Example: sh 400 and ph 90 give 4 rows and height 360; with 3 columns, page 11 is
				// marked last visible.
				if (measure > 0) {
					this.height = measure * ph;
					getPage(Math.min(measure * p.column, getPageCount()) - 1).setLastVisible(true);
				} else {
					// force show one page & don't change size
					getPage(p.column - 1).setLastVisible(true);
				}

				// clean up
				PageHelper.releasePoint();
			} else {
				// determine number of pages to show
				int visible = Math.min(getPageCount(), sh / ph);
				int start;
				// Example: sh 400 and ph 90 show 4 pages, so page 3 is last. With room for less
				// than one page, the height is kept and page 0 is marked.
				if (visible > 0) {
					this.height = visible * ph;
					start = visible - 1;
				} else {
					start = 0; // force show one page
				}

				getPage(start).setLastVisible(true);
			}
		} else {
			// Horizontal stacks get at most half the visible height.
			int h = sh * 50 / 100;
			int visible = Math.min(getPageCount(), h / ph);
			if (visible > 0) {
				this.height = visible * ph;
				p = PageHelper.obtainPoint();
				computeGrid(true, width, p);
				getPage(Math.min(visible * p.column, getPageCount()) - 1).setLastVisible(true);
				PageHelper.releasePoint();
			} else {
				this.height = h;
				// If all pages fit in one row, no page is marked.
				boolean showOnePage = totalSize.row <= width;
				if (!showOnePage) {
					p = PageHelper.obtainPoint();
					computeGrid(true, width, p);
					getPage(p.column - 1).setLastVisible(true);
					PageHelper.releasePoint();
				}
			}
		}
	}

	/**
	 * Sets the page width.
	 */
	@Override
	public void setValue(final int i, final int w) {
		getPage(i).setWidth(w);
	}
}
