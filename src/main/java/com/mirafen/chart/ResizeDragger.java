/*
 * Moves or resizes a CellView while keeping it inside the sheet's margins. Before each step,
 * preview copies the shape's box into original, so drawBase and hasChanged work against the
 * previous step. moveBy shifts the origin, and resizeBy dispatches on the host's handle number to
 * per-edge helpers. Each helper clamps the edge, then shifts lastX or lastY by the amount clamped
 * off. The pointer must therefore come back past the limit before the shape follows again. commit
 * refreshes sheet layout or objects according to the shape type, then repaints the affected
 * bounds.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.distribution.DoubleCodec;

/**
 *  Moves or resizes a shape on the grid sheet by dragging.
 *
 */
public class ResizeDragger extends AbstractDragger {

    private CellView shape;
    private Box original;

    ResizeDragger(DelayedTask host, CellView shape) {
        super(host);

        this.shape = shape;
        this.original = new Box();
    }

    @Override
    public void preview() {
        original.assign(shape);
    }

    @Override
    public boolean isApplicable() {
        return shape.canApply();
    }

    @Override
    public Box adjust(Box old_size) {
        // Overwrites the given box with the shape's bounds and returns that same box.
        shape.fillBounds(old_size);

        return old_size;
    }

    @Override
    public int getCursor() {
        // Each listed shape type has its own cursor code, and all other types share the default
        // one.
        switch (shape.getType()) {
            case 2:
                return 1073741835;
            case 3:
                return 1073741834;
            case 4:
                return 1073741836;
            case 6:
                return 1073741850;
            default:
                return 1073741838;
        }
    }

    @Override
    public void commit(boolean finished) {
        switch (this.shape.getType()) {
            // Type 3 refreshes the sheet layout, type 4 refreshes the sheet objects, and type 12
            // re-lays out the shape itself. Every type then repaints through commitBounds.
            case 3:
                sheet.refreshLayout();
                break;

            case 4:
                sheet.refreshObjects(); break;

            case 12:
                // A type-12 shape that is not an ArrayCollector throws ClassCastException here.
                ArrayCollector array = (ArrayCollector) shape;

                array.extendBounds(bounds);

                array.relayout();

                array.extendBounds(bounds); break;
        }

        commitBounds();
    }

    @Override
    public void drawCurrent(AbstractCanvas g) {
        drawRect(g, shape);
    }

    @Override
    public void drawBase(AbstractCanvas g) {
        drawRect(g, original);
    }

    @Override
    public boolean hasChanged() {
        return !original.equalsBox(shape);
    }

    @Override
    public void moveBy(int x2, int y2) {

        // A manual move turns off automatic positioning, just as resizeBy turns off automatic
        // sizing.
        shape.setAutoPosition(false);

        sheet.markModified();

        int newX = shape.originX + (x2 - lastX);
        int limit = sheet.width - shape.width - sheet.marginX;
        // Origin range is marginX to sheet.width − width − marginX. Example: with margin 10, sheet
        // width 500 and shape width 100, the range is 10 to 390. A pointer step to 420 stops at
        // 390, and lastX drops by 30.
        shape.originX = DoubleCodec.clamp(sheet.marginX, newX, limit);

        lastX = x2;
        if (newX < sheet.marginX) lastX -= newX - sheet.marginX;
        else if (newX > limit) lastX -= newX - limit;


        int newY = shape.originY + (y2 - lastY);
        limit = sheet.height - shape.height - sheet.marginY;
        shape.originY = DoubleCodec.clamp(sheet.marginY, newY, limit);

        lastY = y2;
        if (newY < sheet.marginY) lastY -= newY - sheet.marginY;
        else if (newY > limit) lastY -= newY - limit;
    }

    @Override
    public void resizeBy(int x2, int y2) {

        shape.setAutoSize(false);

        sheet.markModified();

        // handles are numbered clockwise, starting at the top edge
        switch (host.getHandle()) {
            case 1:
                this.moveTopEdge(y2);
                break;
            case 2:
                this.moveTopEdge(y2);
                this.resizeRight(x2);
                break;
            case 3:
                this.resizeRight(x2);
                break;
            case 4:
                this.resizeBottom(y2);
                this.resizeRight(x2);
                break;
            case 5:
                this.resizeBottom(y2);
                break;
            case 6:
                this.resizeBottom(y2);
                this.moveLeftEdge(x2);
                break;
            case 7:
                this.moveLeftEdge(x2);
                break;
            case 8:
                this.moveTopEdge(y2);
                this.moveLeftEdge(x2);
                break;
        }
    }

    @Override
    public void showFeedback() {
        shape.finishDrag();
    }

    private void drawRect(AbstractCanvas context, Box item) {
        context.setColor(4, 1, 4);

        context.drawRectGroup(item.originX, item.originY, item.width,
                item.height);
    }

    private void resizeRight(int x2) {
        // The width changes by the pointer's x movement. It is held between 2·marginX and the room
        // left before the right margin.
        int newWidth = shape.width - (lastX - x2);
        int limit = sheet.marginX * 2;
        int defaultWidth = sheet.width - (shape.originX + sheet.marginX);
        shape.width = DoubleCodec.max(limit, DoubleCodec.min(newWidth, defaultWidth));

        lastX = x2;
        // Example: width 50, margin 10 and a step making newWidth 5 give width 20 and lastX
        // increased by 15.
        if (newWidth < limit) lastX += limit - newWidth;
        else if (newWidth > defaultWidth) lastX -= newWidth - defaultWidth;

    }

    private void resizeBottom(int y2) {
        int newHeight = shape.height - (lastY - y2);
        int limit = sheet.marginY * 2;
        int defaultWidth = sheet.height - (shape.originY + sheet.marginY);
        shape.height = DoubleCodec.max(limit, DoubleCodec.min(newHeight, defaultWidth));

        lastY = y2;
        if (newHeight < limit) lastY += limit - newHeight;
        else if (newHeight > defaultWidth) lastY -= newHeight - defaultWidth;
    }

    private void moveTopEdge(int y2) {

        int oldY = this.shape.originY;

        // Candidate top edge. It is kept between marginY and 2·marginY above the bottom edge.
        int limit = this.shape.originY + (y2 - lastY);
        int defaultWidth = sheet.marginY;
        int maxY = this.shape.getBottom() - sheet.marginY * 2;

        this.shape.originY = DoubleCodec.max(defaultWidth, DoubleCodec.min(limit, maxY));
        // Height shrinks by as much as the top moved down, so the bottom edge stays put.
        this.shape.height = this.shape.height - (this.shape.originY - oldY);

        lastY = y2;
        if (limit < defaultWidth) lastY += defaultWidth - limit;
        else if (limit > maxY) lastY -= limit - maxY;
    }

    private void moveLeftEdge(int x2) {

        int oldX = shape.originX;

        int newX = shape.originX + (x2 - lastX);
        int defaultWidth = sheet.marginX;
        int limit = shape.getRight() - sheet.marginX * 2;

        shape.originX = DoubleCodec.max(defaultWidth, DoubleCodec.min(newX, limit));
        // Mirrors moveTopEdge: the right edge stays fixed while the left edge is clamped.
        shape.width = shape.width - (shape.originX - oldX);

        lastX = x2;
        if (newX < defaultWidth) lastX += defaultWidth - newX;
        else if (newX > limit) lastX -= newX - limit;
    }
}
