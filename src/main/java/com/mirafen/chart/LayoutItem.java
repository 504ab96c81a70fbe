package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;

/**
 * A chart element placed in the chart's layout. Its box, in device pixels, is where it was last
 * laid out; a hidden item takes no hits and is not printed. Subclasses lay themselves out in
 * updateLayout, paint in paint and take part in visitor passes in visit.
 */
public abstract class LayoutItem extends Box {

    private boolean visible = true;
    private boolean valid;
    private boolean lastVisible;

    // ---- geometry ---------------------------------------------------------------------------

    /**
     * True when the item is shown and the point lies in its box.
     */
    public boolean contains(int x, int y) {
        return this.visible && this.containsPoint(x, y);
    }

    /** The item's box in the sheet's pixels: the item itself. */
    public Box getBounds() {
        return this;
    }

    /** True when the box lies wholly inside this item. */
    public boolean contains(Box box) {
        return box.originX >= originX && box.originY >= originY
            && box.getRight() <= getRight() && box.getBottom() <= getBottom();
    }

    public void translate(int dx, int dy) {
        this.offset(dx, dy);
    }

    public void moveBy(int dx, int dy) {
        this.translate(dx, dy);
    }

    public void moveTo(int x, int y) {
        this.setOrigin(x, y);
    }

    public void setLocation(int x, int y) {
        this.setOrigin(x, y);
    }

    /**
     * Moves the top edge down by dy (up for a negative dy), keeping the bottom edge.
     */
    public void insetTop(int dy) {
        this.originY += dy;
        this.height -= dy;
    }

    /**
     * Moves the left edge right by dx (left for a negative dx), keeping the right edge.
     */
    public void insetLeft(int dx) {
        this.originX += dx;
        this.width -= dx;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Grows the box by d on every side.
     */
    public void inflate(int d) {
        this.inflate(d, d);
    }

    public void copyBounds(Box bounds) {
        this.assign(bounds);
    }

    /**
     * The width the item needs; by default the width it has.
     */
    public int getLogicalWidth() {
        return this.width;
    }

    /**
     * Grows box to cover this item.
     */
    void addBounds(Box box) {
        if (box.isEmpty()) {
            box.assign(this);
        } else {
            box.unionWith(this);
        }
    }

    /**
     * Writes the item's bounds into t and returns it.
     */
    Box fillBounds(Box t) {
        t.assign(this);
        return t;
    }

    /**
     * Takes t as the item's bounds.
     */
    public void applyBounds(Box t) {
        this.assign(t);
    }

    /**
     * True when painting is clipped to the item's box.
     */
    boolean isClipped() {
        return true;
    }

    protected void adjustPosition(BoundedShape shape) {
        shape.originX = this.originX;
        shape.originY = this.originY;
    }

    protected void adjustSize(BoundedShape shape) {
        shape.width = this.width;
        shape.height = this.height;
    }

    // ---- validity ---------------------------------------------------------------------------

    /**
     * Lays the item out again.
     */
    public void revalidate() {
        this.setValid(false);
        this.updateLayout();
        this.setValid(true);
    }

    /**
     * Lays the item out; an item laid out by its owner only records that its layout holds.
     */
    void updateLayout() {
        this.setLayoutValid(true);
    }

    void setValid(boolean valid) {
        this.valid = valid;
    }

    void setLayoutValid(boolean valid) {
        this.setValid(valid);
    }

    // ---- visibility -------------------------------------------------------------------------

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isHidden() {
        return !this.visible;
    }

    public boolean isPrintable() {
        return this.visible;
    }

    /**
     * Marks the item as the last one shown in its row of items.
     */
    public void setLastVisible(boolean last) {
        this.lastVisible = last;
    }

    public boolean hasChildren() {
        return false;
    }

    // ---- description ------------------------------------------------------------------------

    /**
     * The model object the item shows; by default the item itself.
     */
    public Object getModelObject() {
        return this;
    }

    public Object getValue() {
        return this.getModelObject();
    }

    /**
     * The item's title for the user; null when it has none.
     */
    public String getTitle() {
        return null;
    }

    public String getLabel() {
        return this.getTitle();
    }

    /**
     * The element kind (see ChartElementType); 0 for a plain item.
     */
    public short getKind() {
        return 0;
    }

    public short getType() {
        return this.getKind();
    }

    /**
     * The painting order of the item among its siblings; lower paints first.
     */
    public short getPriority() {
        return 0;
    }

    /**
     * True when the item paints every pixel of its box.
     */
    public boolean isOpaque() {
        return true;
    }

    public boolean isScrollable() {
        return false;
    }

    /**
     * The 3-D depth of the item; 0 for a flat item.
     */
    public int getDepth() {
        return 0;
    }

    /**
     * True when the item's content does not fit its box.
     */
    public boolean isOverflowing(AbstractCanvas canvas) {
        return false;
    }

    /**
     * The zoom, in percent, at which the content fits the box.
     */
    public int getZoomPercent() {
        return 100;
    }

    // ---- layout and painting ----------------------------------------------------------------

    /**
     * Measures the item's content on canvas; an item without content keeps its size.
     */
    public void measure(AbstractCanvas canvas) {
        this.setValid(true);
    }

    /**
     * Places the item from its shape, whose coordinates are in 1/4000 of the grid unit given by
     * column and row.
     */
    public void layout(BoundedShape shape, int column, int row) {
        this.originX = (shape.originX * column + 2000) / 4000;
        this.originY = (shape.originY * row + 2000) / 4000;
        this.width = (shape.width * column + 2000) / 4000;
        this.height = (shape.height * row + 2000) / 4000;
    }

    /**
     * Lays the item out at the height its content needs in the given row width.
     */
    public void layoutWithHeight(AbstractCanvas canvas, int rowWidth) {
        this.width = rowWidth;
        this.measure(canvas);
    }

    void paint(AbstractCanvas canvas) {
        this.paintChildren(canvas);
    }

    /**
     * Paints the item's children; an item without children paints only its own box.
     */
    void paintChildren(AbstractCanvas canvas) {
        if (!this.isHidden()) {
            canvas.drawBox(this.originX, this.originY, this.width, this.height, false);
        }
    }

    /**
     * Draws the feedback shown above the item: by default the outline of its box.
     */
    public void drawOverlay(AbstractCanvas canvas) {
        canvas.strokeRect(this.originX, this.originY, this.width, this.height);
    }

    /**
     * Tests the visitor's point against the item: true when it hits.
     */
    boolean hitTest(BandVisitor visitor) {
        return this.contains(visitor.x, visitor.y);
    }

    void visit(BandVisitor visitor) {
        this.hitTest(visitor);
    }

    /**
     * Paints the item on canvas, or, for a null canvas, passes it to the visitor.
     */
    public void visit(AbstractCanvas canvas, BandVisitor visitor) {
        if (canvas == null) {
            this.visit(visitor);
        } else {
            this.paint(canvas);
        }
    }
}
