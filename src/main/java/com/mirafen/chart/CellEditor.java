package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.ImageMap;
import com.mirafen.border.Region;
import com.mirafen.core.FormatBuffer;

/**
 * Displays the text of a single entry together with its sample area.
 */
class CellEditor extends CellView {

	/**
	 * Must be set through setModel before draw, layout or any of the getters run, since they all
	 * dereference it.
	 */
	private PageBase model;
	private Box bounds;
	private Box scratchBounds;
	private boolean placeholder;
	/** The sheet the page is laid out on (CellView's grid, set before this initializer runs). */
	final GridSheet sheet = grid;

	CellEditor(GridSheet l) {
		super(l);
		this.bounds = new Box();
		this.scratchBounds = new Box();
	}

	@Override
	public void moveBy(int x, int y) {
		super.moveBy(x, y);
		this.bounds.offset(x, y);
		this.scratchBounds.offset(x, y);
	}

	@Override
	protected DrawingObject getDrawingObject() {
		return model.getActiveView();
	}

	@Override
	protected VarianceAccumulator getAccumulator() {
		return model.getActiveView();
	}

	@Override
	protected BoundedShape getShape() {
		return null;
	}

	void addImageMapEntry(AbstractCanvas canvas, int index, boolean withBounds) {
		// Every obtainBox is matched by the releaseBox at the end of this method.
		Box region = sheet.obtainBox();

		ImageMap im = canvas.getImageMaps().getMap(ChartElementType.LEGEND_ITEM);

		// Without bounds a zero-size region is added, so the entry still gets its index and name.
		if (withBounds)
			region.assign(this);
		else
			region.setBounds(0, 0, 0, 0);

		im.addItem(region);
		im.setIndex(index);
		// Passing false always takes the real text, even while the placeholder is shown.
		im.setName(buildText(false).toString());

		sheet.releaseBox();
	}

	@Override
	boolean hitTest(BandVisitor j) {
		if (contains(j.x, j.y)) {
			selectTarget(j);
			return true;
		}

		return false;
	}

	/**
	 * When picking, this cell is the target unless extending with an unlocked selection; any other
	 * pass targets the page stack.
	 */
	void selectTarget(BandVisitor j) {
		CellView cell = this;

		if (j.isPicking()) {
			if (j.isExtending() && !sheet.getSelectionModel().isLocked())
				cell = getCellModel();
		} else
			cell = getCellModel();

		j.setTarget((Drawable) cell);
	}

	void draw(AbstractCanvas canvas, BandVisitor j) {
		// A null canvas means a hit-test or collecting pass, so nothing is painted.
		if (canvas == null) {
			if (j.isCollecting())
				j.collect(this);
			else
				hitTest(j);
			return;

		}

		if (model.isFilled()) {
			int left = bounds.originX;
			int centerX = canvas.addHalfExtent(bounds.originX, bounds.width, false);
			int top = canvas.addHalfExtent2(bounds.originY, bounds.height, false);
			int intercept = bounds.getRight();

			CellAlignment format = model.getAlignment();
			int originalLevel = format.getLevel();

			// the sample is filled with a level of at most 45
			boolean clamped = originalLevel > 45;

			if (clamped)
				format.setLevel(45);

			sheet.fillBackground(canvas, format, model.getFillColor(), model.getFillPattern());

			// The alignment belongs to the model, so the caller's level is put back after the
			// clamped fill.
			if (clamped)
				format.setLevel(originalLevel);

			// draw baseline
			canvas.drawLine(left, top, intercept, top);

			if (model.hasBorder()) {
				// The smaller side keeps the border square and inside the sample.
				int matchDepth = Math.min(bounds.width,
						bounds.height);
				int indentQuarter = model.getBorderStyle();
				CellBorder border = model.getBorder();
				CellDrawer drawer = sheet.getCellDrawer();
				Box r = sheet.obtainBox();

				CellDrawer.drawBorderEx(canvas, border, r, indentQuarter, centerX, top, matchDepth);
				drawer.drawBorder(canvas, border, r, indentQuarter);
				sheet.releaseBox();
			}
		} else {
			canvas.applyFormat(model.getAlignment());
			canvas.setColor(1, 0, model.getFillColor());

			GridSheet.fillBox(canvas, bounds, true);
		}

		DrawingObject od = getDrawingObject();
		// Uses the cell's own index; layout restores it after borrowing the entry's index.
		sheet.applyTextStyle(canvas, od,
				level);
		SeriesCollection.setLineColor(canvas, od.getCellIndex());

		canvas.drawTextLayout(buildText(true), scratchBounds, model.getPageInfo());
	}

	GroupDrawingObject getGroupModel() {
		return getCellModel().getModel();
	}

	PageStack getCellModel() {
		return sheet.getPageStack();
	}

	/**
	 * Sets the source whose content is displayed and clears the placeholder
	 * state.
	 */
	void setModel(PageBase newValue) {
		model = newValue;
		placeholder = false;
	}

	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x, y, w, h);
		// Box's constructor sets the bounds before the inner boxes exist.
		if (scratchBounds == null)
			return;

		// layout placed the sample and the text from the page's origin 0, 0
		scratchBounds.offset(x, y);
		bounds.offset(x, y);
	}

	/**
	 * Specifies whether an ellipsis is displayed in place of the actual
	 * text.
	 */
	void setPlaceholder(boolean newValue) {
		placeholder = newValue;
	}

	/**
	 * Lays out the sample area and the text for the entry at
	 * <code>index</code>, then sets the overall size of this cell.
	 */
	void layout(AbstractCanvas canvas, int labelWidth, int maxContentWidth, int index, boolean permitDataExtent) {

		DrawingObject drawing = getDrawingObject();
		// The entry's font decides the sample size; the cell's own font is restored before the
		// text is measured.
		int saved = this.level;
		this.level = index;
		sheet.applyTextStyle(canvas, drawing, this.level);

		int fc = canvas.getTextHeight();
		int lh = canvas.getScaledWidth(65, false);

		int sampleWidth = permitDataExtent ? sheet.labelExtent : lh;
		// For example, with getScaledWidth(150) at 150, lh at 65 and a data extent of 80, the total is 165;
		// without the extent it is just 150.
		int totalSampleWidth = canvas.getScaledWidth(150, false) + (sampleWidth - lh);

		bounds.originX = canvas.addHalfExtent(0, totalSampleWidth - sampleWidth, false);
		bounds.originY = canvas.addHalfExtent2(0, fc - lh, false)
				+ sheet.spacing + canvas.toPixels(1);
		bounds.width = sampleWidth;
		bounds.height = lh;

		this.level = saved;
		sheet.applyTextStyle(canvas, drawing, this.level);

		int bottomAlign = canvas.getAscent();
		// For example, a label width of 300, a sample total of 150 and a spacing of 5 leave 145
		// for the text.
		int textWidth = labelWidth - (totalSampleWidth + sheet.spacing);
		int textHeight = maxContentWidth;

		FormatBuffer text = buildText(true);

		CellFormat2 format = model.getPageInfo();
		scratchBounds.width = textWidth;
		scratchBounds.height = textHeight;

		// measure the text within the available box
		canvas.drawTextLayout(text, scratchBounds, format, 32768L);

		// A second pass runs only when the measured text overflows, using the box clamped to the
		// limits.
		if (scratchBounds.width > textWidth
				|| scratchBounds.height > textHeight) {
			// use the minimum of what we have or what we want
			scratchBounds.width = Math.min(scratchBounds.width,
					textWidth);
			scratchBounds.height = Math.min(scratchBounds.height, textHeight);

			canvas.drawTextLayout(text, scratchBounds, format, 67108864L);
		}

		scratchBounds.originX = totalSampleWidth + sheet.spacing;
		scratchBounds.originY = bounds.getBottom() - bottomAlign
				+ canvas.toPixels(1) - canvas.getDescent();

		originX = 0;
		originY = 0;
		// With the numbers above and text filling its 145, the width is 150 + 145 + 5 = 300, the
		// label width.
		width = totalSampleWidth + scratchBounds.width
				+ sheet.spacing;
		height = scratchBounds.height + sheet.lineGap;

		// mirror the layout for right aligned labels
		if (getGroupModel().getLabelAlign() == 3) {
			// Each box is reflected about the cell, so its left becomes width minus its old right
			// edge.
			bounds.originX = width - bounds.getRight();
			scratchBounds.originX = width - scratchBounds.getRight();
		}

	}

	/**
	 * The placeholder replaces the text only when reformat is true.
	 */
	private FormatBuffer buildText(boolean reformat) {
		FormatBuffer text = sheet.newFormat();

		if (reformat && placeholder) {
			text.append("...");
		} else
			model.appendText(text);

		return text;
	}

	@Override
	public DragListener createDragListener(DelayedTask task) {
		return null;
	}

	@Override
	public void getIndices(int[] fa) {
		// The array needs at least one element; only slot 0 is written.
		fa[0] = model.getIndex();
	}

	@Override
	public Object getTarget() {
		return model;
	}

	@Override
	public String getDescription() {
		return sheet
				.getText(1073741837);
	}

	@Override
	public short getTypeCode() {
		return 22;
	}

	@Override
	public void addToRegion(Region region) {
		BandVisitor.addBounds(region, this);
	}

	@Override
	public boolean isMovable() {
		return false;
	}

	@Override
	public boolean isEnabled() {
		return getCellModel().isCurrent(this);
	}
}
