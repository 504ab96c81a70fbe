/*
 * Base behaviour for a chart element drawn as a framed box with text. Its position and size are
 * stored in a BoundedShape in units of 1/4000 of the grid's unit size. applyShape turns the shape
 * into this box, or leaves it to autoLayout when the position is not valid. storeToShape and
 * finishDrag turn the box back into the shape. Drawing goes outline, content, then label text laid
 * out in a box shrunk by a rotation-dependent offset. Scratch points and boxes are borrowed from
 * the GridSheet and must be released after use.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.Point2;
import com.mirafen.border.Region;
import com.mirafen.core.FormatBuffer;

public abstract class CellView extends LayoutItem implements LabelPlacement, Drawable {
	/** The size of the view's text, in percent. */
	protected int level = 100;
	/**
	 * Supplies shadow sizes, margins, the unit size, the container and the pooled scratch points
	 * and boxes.
	 */
	public GridSheet grid;

	CellView(final GridSheet grid) {
		this.grid = grid;
	}

	public void adjustTo(Box t) {
		if (isDrawn()) {
			// The borrowed box is filled by fitBox and merged into t before it is released, so it
			// must not be kept.
			t.unionWith(fitBox(grid.borrowBox()));
			grid.releaseBox();
		}
	}

	public boolean isFixedSize() {
		return false;
	}

	void drawOutline(final AbstractCanvas cc, Box t) {
		final var x = t.originX;
		final var y = t.originY;
		final var width = t.width;
		final var tx = t.height;

		final var accumulator = getAccumulator();

		// A raised frame gets two shadow strips, one along the right edge and one along the
		// bottom, offset by the grid's shadow width and height.
		if (grid != null && accumulator.getAlignment().isRaised()) {
			final var x2 = getGridWidth();
			final var y2 = getGridHeight();
			cc.fillShadowRect(x + width, y + y2, x2, tx);
			cc.fillShadowRect(x + x2, y + tx, width, y2);
		}

		cc.setRed();
		cc.setSurface(accumulator.getFillFormat().getFill());

		GridSheet.drawFrame(cc, x, y, width, tx, false);

		// onPaint is an empty hook here, and it runs only when the canvas has a current node.
		if (cc.hasCurrentNode()) {
			this.onPaint(cc);
		}
	}

	void drawContent(AbstractCanvas cc, Box t) {
		cc.applyFormat(getAccumulator().getAlignment());
		cc.clearPen();
		GridSheet.drawFrame(cc, t.originX, t.originY, t.width, t.height, false);
	}

	/** True when the view has something to lay out and draw: by default, its children. */
	boolean hasContent() {
		return hasChildren();
	}

	public void drawSelf(final AbstractCanvas cc) {
		paintAt(cc, this);
	}

	void paintAt(AbstractCanvas cc, Box t) {
		this.drawOutline(cc, t);
		this.drawContent(cc, t);
	}

	void drawLabel(final AbstractCanvas cc, int n) {
		// The label is drawn over the view's own outline and content.
		drawSelf(cc);
		final DrawingObject drawingObject = getDrawingObject();
		final CellFormat2 layoutProps = drawingObject.getLayoutProps();
		// -1 means no explicit text index
		if (n == -1) {
			grid.applyTextStyle(cc, drawingObject);
		} else {
			grid.applyTextStyle(cc, drawingObject, n);
		}
		// The box shrinks by the rotation offset for the text layout, and drawShifted grows it
		// back afterwards, so the bounds end where they started. Dropping either call leaves the
		// view shifted.
		drawPaintInverse(cc);
		cc.drawTextLayout(getFormatBuffer(), this, layoutProps);
		drawShifted(cc);
	}

	public void computeOffset(final AbstractCanvas cc, final Point2 j) {
		final int n, n2;
		// Rotation codes 0 and 1 get less horizontal padding (20 against 30), codes 2 and 3 less
		// vertical padding, and all others 30 both ways. The canvas scales these values.
		switch (getDrawingObject().getLayoutProps().getRotationCode()) {
		case 0:
		case 1:
			n = 20;
			n2 = 30;
			break;
		case 2:
		case 3:
			n = 30;
			n2 = 20;
			break;
		default:
			n = 30;
			n2 = 30;
			break;
		}
		j.column = cc.getScaledWidth(n, false);
		j.row = cc.getScaledWidth(n2, false);
	}

	public boolean isDrawn() {
		return true;
	}

	public void drawGrid(AbstractCanvas cc) {
		grid.getOverlay().paint(cc, this);
	}

	protected boolean isOverlayed() {
		return false;
	}

	public void applyShape() {
		final BoundedShape shape = getShape();
		// Without a valid position, the subclass's autoLayout places the element; otherwise the
		// shape is converted using the grid's unit size.
		if (!shape.isPositionValid()) {
			autoLayout(shape);
		} else {
			final Point2 j = grid.borrowPoint();
			grid.getUnitSize(j);
			final int column = j.column;
			final int row = j.row;
			grid.releasePoint();
			placeFromShape(shape, column, row);
			sizeFromShape(shape, column, row);
			shapeChanged(shape);
		}
		// Overlayed elements leave the position flag as it was.
		if (!isOverlayed()) {
			shape.setPositionValid(true);
		}
		refreshGrid();
	}

	protected void resolvePosition(BoundedShape shape) {
		// Only relative shapes change: the origin becomes the container's size times the stored
		// ratios, converted into the container's local coordinates.
		if (shape.isRelative()) {
			final Box bounds = grid.getContainer().getBounds();
			final Box relative = new Box();
			relative.originX = (int) (bounds.width * shape.getRatios().getXRatio());
			relative.originY = (int) (bounds.height * shape.getRatios().getYRatio());
			final Box local = new Box();
			grid.getContainer().toLocal(relative, local);
			shape.originX = local.originX;
			shape.originY = local.originY;
		}
	}

	protected void resolveSize(BoundedShape shape) {
		if (shape.isRelative()) {
			final Box bounds = grid.getContainer().getBounds();
			final Box relative = new Box();
			relative.width = (int) (bounds.width * shape.getRatios().getWidthRatio());
			relative.height = (int) (bounds.height * shape.getRatios().getHeightRatio());
			final Box local = new Box();
			grid.getContainer().toLocal(relative, local);
			shape.width = local.width;
			shape.height = local.height;
		}
	}

	// shape coordinates are in 1/4000 of a unit, rounded
	public void placeFromShape(BoundedShape shape, int n, int n2) {
		resolvePosition(shape);
		// With a unit of 3000 and a shape coordinate of 1, (3000 + 2000) / 4000 gives 1, which is
		// 0.75 rounded. The grid margin is then added.
		originX = grid.marginX + (shape.originX * n + 2000) / 4000;
		originY = grid.marginY + (shape.originY * n2 + 2000) / 4000;
	}

	public void sizeFromShape(BoundedShape shape, int n, int n2) {
		// Only views whose size is not fixed take the shape's size, and isSizeFixed returns true
		// unless a subclass overrides it.
		if (!isSizeFixed()) {
			resolveSize(shape);
			width = (shape.width * n + 2000) / 4000;
			height = (shape.height * n2 + 2000) / 4000;
		}
	}

	public void autoLayout(BoundedShape shape) {
	}

	public void storeToShape() {
		storeToShape(true);
	}

	public void storeToShape(final boolean refresh) {
		if (refresh) {
			refreshGrid();
		}
		final BoundedShape shape = getShape();
		// Converts this box back into shape units; see toLogicalBox.
		toLogicalBox(this, shape);
		shapeChanged(shape);
	}

	public void shapeChanged(BoundedShape shape) {
	}

	/**
	 * A dragged element can take its new box when the box is not empty.
	 */
	public boolean canApply() {
		return width > 0 && height > 0;
	}

	/**
	 * An element placed by the user keeps its position; an auto-positioned one is placed by the
	 * layout (its shape has no valid position).
	 */
	public void setAutoPosition(boolean auto) {
		getShape().setPositionValid(!auto);
	}

	public void setAutoSize(boolean auto) {
		// The shape's size flag is the inverse of auto sizing.
		getShape().setSizeValid(!auto);
	}

	/**
	 * Stores the box a drag left the element in into its shape.
	 */
	public void finishDrag() {
		storeToShape();
	}

	protected abstract DrawingObject getDrawingObject();

	protected abstract VarianceAccumulator getAccumulator();

	protected abstract BoundedShape getShape();

	void onPaint(AbstractCanvas cc) {
	}

	int getLevel() {
		return level;
	}

	final int getGridWidth() {
		return grid.shadowWidth;
	}

	final int getGridHeight() {
		return grid.shadowHeight;
	}

	void refreshGrid() {
		grid.invalidate(this, true, true);
	}

	boolean acceptHit(BandVisitor visitor) {
		// Tests the visitor's point against this box and records the view as the hit.
		if (contains(visitor.x, visitor.y)) {
			visitor.setHit(this);
			return true;
		}
		return false;
	}

	Box fitBox(Box t) {
		t.assign(this);
		int n = 0;
		int n2 = 0;
		final var line = getAccumulator().getAlignment();
		// A visible line widens the box by the grid's line extent at the line's level. Fixed-size
		// or raised views are also widened by at least the grid margins on each axis.
		if (!line.isHidden()) {
			final int j = line.getLevel();
			n = Math.max(grid.lineExtentX(j), n2);
			n2 = Math.max(grid.lineExtentY(j), n2);
		}
		if (isFixedSize() || line.isRaised()) {
			n = Math.max(n, grid.marginX);
			n2 = Math.max(n2, grid.marginY);
		}
		t.inflate(n, n2);
		return t;
	}

	void loadLevel() {
		// Reloads level from the drawing object's level info; setPosition calls this.
		level = getDrawingObject().getLevelInfo().level;
	}

	boolean isSizeFixed() {
		return true;
	}

	void drawShifted(final AbstractCanvas cc) {
		final Point2 j = grid.borrowPoint();
		this.computeOffset(cc, j);
		// Grows the box by the offset from computeOffset, and drawPaintInverse undoes it.
		inflate(j.column, j.row);
		grid.releasePoint();
	}

	void drawPaintInverse(final AbstractCanvas cc) {
		final Point2 j = grid.borrowPoint();
		this.computeOffset(cc, j);
		inflate(-j.column, -j.row);
		grid.releasePoint();
	}

	void setLevel(int level) {
		this.level = level;
	}

	void toLogicalBox(Box source, Box logical) {
		final Point2 j = grid.borrowPoint();
		grid.getUnitSize(j);
		final int column = j.column;
		final int row = j.row;
		grid.releasePoint();
		// Inverse of placeFromShape, rounded to nearest by adding half the unit. With a unit of
		// 3000 and a distance of 1 from the margin, (4000 + 1500) / 3000 gives 1. The unit size
		// must not be zero.
		logical.originX = ((source.originX - grid.marginX) * 4000 + column / 2) / column;
		logical.originY = ((source.originY - grid.marginY) * 4000 + row / 2) / row;
		logical.width = (source.width * 4000 + column / 2) / column;
		logical.height = (source.height * 4000 + row / 2) / row;

	}

	void setSizeFlag(boolean sizeValid) {
		getShape().setSizeValid(sizeValid);
	}

	void setPositionFlag(boolean positionValid) {
		getShape().setPositionValid(positionValid);
	}

	void layoutChild(final AbstractCanvas cc, int n, int n2, int n3, boolean b, boolean b2) {
		final var drawingObject = this.getDrawingObject();
		final var formatBuffer = getFormatBuffer();
		// After the grid lays out the text, the box grows by the rotation offset, as it does after
		// drawing a label.
		grid.layoutText(cc, drawingObject, this, formatBuffer, n, n2, n3, b, b2);
		drawShifted(cc);
	}

	@Override
	public boolean isMovable() {
		return true;
	}

	@Override
	public DragListener hitTest(final DelayedTask cde) {
		// Each hit test creates a new ResizeDragger for this view.
		return new ResizeDragger(cde, this);
	}

	@Override
	public void getSizeInto(final int[] array) {
	}

	@Override
	public void draw(final Region cfRegion) {
		// Registers this view with the region through BandVisitor instead of painting it.
		BandVisitor.add(cfRegion, this);
	}

	@Override
	public boolean isEnabled() {
		return isDrawn();
	}

	FormatBuffer getFormatBuffer() {
		return getDrawingObject().formatFor(grid.getFormatContext());
	}

	@Override
	public boolean hasMore(final AbstractCanvas cc) {
		return false;
	}

	@Override
	public int getMargin() {
		return getDrawingObject().getIndex();
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public int getValueAt(int n) {
		// The single value, whatever the index, is level. setValue stores into it, setPosition
		// reloads it from the drawing object, and getMaxOffset reports 100.
		return level;
	}

	@Override
	public int getMaxOffset() {
		return 100;
	}

	@Override
	public void setPosition(final AbstractCanvas cc, int n) {
		loadLevel();
	}

	@Override
	public boolean isFirst() {
		return false;
	}

	@Override
	public void advance(final AbstractCanvas cc) {
	}

	@Override
	public void finish(final AbstractCanvas cc) {
	}

	@Override
	public void setValue(int n, int level) {
		this.level = level;
	}
}
