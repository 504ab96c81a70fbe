/*
 * Lays out and paints one band of group cells on a GridSheet. The band's kind is its position in
 * the sheet's CellGroupList and selects its list of cell models in the shared CellGroupStore.
 * measure sizes every item through the sheet's measurer and sets the band's width and height from
 * their totals and maxima, capped by a size the sheet resolves. layoutLevel then places the band,
 * by kind, against the plot area, the parent frame or the sheet insets, and lines the items up
 * along it, shrinking them when they do not fit. A band with no items shows a label string
 * instead; paint draws it when given a canvas and reports a hit when not.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Cell2;
import com.mirafen.border.CellFormat2;
import com.mirafen.core.NodeArray;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core2.CellModel;

public class CellGroupView extends CellView {

    /**
     * Set by measure. When true, layout skips the items and the label is shown instead.
     */
    private boolean noItems;
    /**
     * Copy of the band's own box as last laid out, read by the overflow and zoom checks.
     */
    private Box bounds = new Box();
    /**
     * Totals of the measured item sizes: row holds the sum of item widths and col the sum of item
     * heights.
     */
    private Cell2 extent;
    /** The sheet the group is laid out on (CellView's grid, set before this initializer runs). */
    final GridSheet sheet = grid;

    CellGroupView(GridSheet sheet) {
        super(sheet);
        extent = new Cell2();
    }

    @Override
    protected BoundedShape getShape() {
        return null;
    }

    @Override
    protected VarianceAccumulator getAccumulator() {
        return getDrawingObject();
    }

    @Override
    protected DrawingObject getDrawingObject() {
        return getStore().getDrawing();
    }

    public void measure(AbstractCanvas g) {
        CellGroupStore store = getStore();
        CellMeasurer measurer = sheet.getRenderContext().getMeasurer();
        // This size is borrowed scratch space and is handed back by releaseSize after the loop, so
        // it must not be kept past that call.
        Cell2 size = sheet.obtainSize();

        int maxRow = 0;
        int maxCol = 0;
        int sumRow = 0;
        int sumCol = 0;

        int kind = getGroupKind();
        int n = store.getItemCount(kind);
        for (int j = 0; j < n; j++) {
            CellModel ci = store.getItem(kind, j);
            measurer.measure(g, ci, size);
            int r = size.row;
            int c = size.col;
            maxRow = Math.max(maxRow, r);
            maxCol = Math.max(maxCol, c);
            sumRow += r;
            sumCol += c;
            // Each item's bounds are reset to its measured size at origin 0,0, with width r and
            // height c. layoutItems later moves the items and reads these sizes.
            FixedShapeBounds s = (FixedShapeBounds) ci.getContentRef();
            s.left = 0;
            s.top = 0;
            s.right = s.left + r;
            s.bottom = s.top + c;
            ci.refreshNow();
        }
        sheet.releaseSize();

        extent.col = sumCol;
        extent.row = sumRow;

        // Example: with no items and a scale percent of 150, height becomes sheet.scale(270) and
        // width 120.
        if (noItems = (n == 0)) {
            width = 120;
            height = sheet.scale(getScalePercent() * 180 / 100);
        } else if (isPrimary()) {

            width = maxRow;
            height = sumCol;
        } else {

            width = sumRow;
            height = maxCol;
        }

        // measure must run before layoutLevel, which positions the band using this height.
        clampSize();
    }

    void paint(AbstractCanvas g, BandVisitor view) {
        // Without a canvas this is a hit-test pass, and only an active visitor records the band.
        if (g == null) {
            if (view.isActive()) {
                acceptHit(view);
            }
        } else {
            paintLabel(g);
        }
    }

    CellGroupStore getStore() {
        return sheet.getGroupStore();
    }

    CellGroupList getGroupList() {
        return sheet.getGroupList();
    }

    /**
     * With horiz set, items are stacked upward from originY + height and each spans the band's
     * width. Otherwise items run left to right from originX and each spans the band's height. When
     * the items fit, the spare length ex is split in half only if justify is set. Example: height
     * 100 with items totalling 60 gives ex 40, so the stack starts 20 above the bottom.
     */
    private void layoutItems(boolean justify, boolean horiz) {
        if (!noItems) {
            CellGroupStore store = getStore();
            int kind = getGroupKind();
            int n = store.getItemCount(kind);
            CellModel ci;
            FixedShapeBounds s;

            if (horiz) {

                int ex = height - extent.col;
                int pos;
                if (ex >= 0) {
                    int start = originY + height;
                    if (justify) {
                        start -= ex / 2;
                    }
                    pos = start;
                } else {
                    pos = originY + height;
                    // The total is larger than the band, so item sizes are shrunk first, and the
                    // loop below reads the shrunk sizes.
                    distributeSpace(horiz);
                }

                for (int j = 0; j < n; j++) {
                    ci = store.getItem(kind, j);
                    s = (FixedShapeBounds) ci.getContentRef();
                    int itemHeight = s.getHeight();

                    s.left = originX;
                    s.top = pos - itemHeight;
                    s.right = originX + width;
                    s.bottom = pos;

                    // The next item sits directly above this one.
                    pos = s.top;
                    ci.refreshNow();
                }

            } else {

                int ex = width - extent.row;
                int pos;
                if (ex >= 0) {
                    pos = originX;
                    if (justify) {
                        pos += ex / 2;
                    }
                } else {
                    pos = originX;
                    distributeSpace(horiz);
                }

                for (int j = 0; j < n; j++) {
                    ci = store.getItem(kind, j);
                    s = (FixedShapeBounds) ci.getContentRef();
                    int itemWidth = s.getWidth();

                    s.left = pos;
                    s.top = originY;
                    s.right = pos + itemWidth;
                    s.bottom = originY + height;

                    // The next item starts at this item's right edge.
                    pos = s.right;
                    ci.refreshNow();
                }
            }
        }
    }

    /**
     * Shares the band's length among the items. Each pass removes the items already no larger than
     * an even share and keeps their length out of the remainder. Passes stop when fewer than two
     * items are left or a pass removes none, and every remaining item is then set to an even share
     * of what is left. Example: length 90 with items 20, 50 and 60 gives a share of 30, which
     * drops the 20 and leaves 70; a share of 35 drops neither, so both get 35. A single-item list
     * is simply forced to the full length.
     */
    private void distributeSpace(boolean horiz) {
        CellGroupStore store = getStore();
        NodeArray list = store.getList(getGroupKind());
        if (list.size() > 1) {
            list = sheet.copyList(list);
            int remaining = horiz ? height : width;
            while (true) {
                int before = list.size();
                remaining = distribute(list, remaining, false, horiz);
                int after = list.size();
                if (after < 2 || after == before) {
                    break;
                }
            }
            distribute(list, remaining, true, horiz);
            // The working list from copyList is handed back to the sheet.
            sheet.releaseList();
        } else {
            distribute(list, horiz ? height : width, true, horiz);
        }
    }

    /**
     * With force, sets each item's length along the stacking direction to remaining / n; integer
     * division leaves any remainder unused. Without force, removes each item whose length fits in
     * that share, subtracts its length from remaining, and returns the result. The walk runs from
     * the last index down, so removing an item does not shift the entries not yet visited.
     */
    private int distribute(NodeArray list, int remaining, boolean force, boolean horiz) {
        int n = list.size();
        int amount = remaining / n;
        for (int j = n; j-- > 0;) {
            CellModel ci = (CellModel) list.get(j);
            FixedShapeBounds s = (FixedShapeBounds) ci.getContentRef();

            if (force) {
                if (horiz) {
                    s.bottom = s.top + amount;
                } else {
                    s.right = s.left + amount;
                }
            } else {
                int length;
                if (horiz) {
                    length = s.getHeight();
                } else {
                    length = s.getWidth();

                }

                if (length <= amount) {
                    remaining -= length;
                    list.remove(ci);
                }
            }
            ci.refreshNow();
        }
        return remaining;
    }

    private void clampSize() {
        Cell2 s = sheet.obtainSize();
        // The second percentage is 40 for the primary band and 100 for the others. The size
        // resolved by the sheet then caps the band's height.
        s.setPercent(100, (byte) (isPrimary() ? 40 : 100));
        sheet.resolveSize(s);
        height = Math.min(height, s.col);
        sheet.releaseSize();
    }

    private String getLabelText() {
        int settings;
        // Each kind has its own string id for sheet.getString; kind 0 and any unexpected kind
        // share the last id.
        switch (getGroupKind()) {
            case 2:
                settings = 1073741867;
                break;
            case 3:
                settings = 1073741868;
                break;
            case 1:
                settings = 1073741866;
                break;
            default:
                settings = 1073741865;
                break;
        }
        return sheet.getString(settings);
    }

    private FormatBuffer appendLabel(FormatBuffer b) {
        b.append(getLabelText());
        return b;
    }

    @Override
    public Object getValue() {
        return null;
    }

    @Override
    public String getLabel() {
        return getLabelText();
    }

    @Override
    public short getPriority() {
        return 1000;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    private int getScalePercent() {
        return (int) sheet.getEnvironment().getActiveModel().getSize();
    }

    /** The label box follows the band's box as laid out. */
    private void updateBounds() {
        bounds.assign(this);
    }

    /** Takes the given height (pixels) for the band and its label box. */
    private void layoutHeight(int pixels) {
        height = pixels;
        updateBounds();
    }

    private Box getParentBox() {
        return sheet.getPlotFrame().getBounds();
    }

    private int getGroupKind() {
        // The kind is this band's index in the group list, normally 0 to 3.
        return getGroupList().getLists().indexOf(this);
    }

    private boolean isPrimary() {
        // The placement is read again on every call, so the answer follows the group drawing's
        // current settings.
        return getGroupList().getActiveView() == this;
    }

    private boolean shouldDrawLabel() {
        // A label shows only for a band with no items whose target box is not empty.
        return noItems && !getTargetBox().isEmpty();
    }

    private boolean isOwnBox() {
        return getGroupKind() == 1;
    }

    private Box getTargetBox() {
        // A kind 1 band labels the parent frame's box; every other kind labels its own box.
        return isOwnBox() ? getParentBox() : this;
    }

    /**
     * Positions the band by kind before placing the items. Kinds 0 and 3 sit just above the plot
     * area when primary and stack their items. Otherwise they sit at the sheet's height minus the
     * top inset and band height, across the parent frame, with the items centred. Kind 1 sits
     * above the parent frame, separated by the sheet's spacing. Kind 2 spans the sheet inside its
     * insets. Any other kind keeps its old position.
     */
    void layoutLevel(AbstractCanvas g) {
        int j = getGroupKind();
        boolean horiz = false;
        boolean justify = false;
        switch (j) {
            case 0:
            case 3:
                if (isPrimary()) {
                    PlotArea bd = sheet.getPlotArea();
                    originY = bd.top - height;
                    originX = bd.left;
                    width = bd.width;
                    horiz = true;

                } else {
                    Box pb = getParentBox();
                    originY = sheet.height - sheet.insetTop - height;
                    originX = pb.originX;
                    width = pb.width;
                    justify = true;
                }
                break;

            case 1:
                Box pb = getParentBox();
                originY = pb.originY - height - sheet.spacing;
                originX = pb.originX;
                width = pb.width;
                break;

            case 2:
                originX = sheet.insetLeft;
                originY = sheet.insetTop;
                width = sheet.width - sheet.insetWidth;
                break;
        }
        // The bounds must follow the new position before the items and the label use it.
        updateBounds();
        layoutItems(justify, horiz);
        drawLabel(g);
    }

    @Override
    public void layoutWithHeight(AbstractCanvas g, int rowWidth) {
        // The height is the target box's height converted to pixels and never goes below zero.
        int pixels = g.toPixels(getTargetBox().height);
        layoutHeight(Math.max(0, pixels));
    }

    @Override
    public boolean isScrollable() {
        return true;
    }

    private void drawLabel(AbstractCanvas g) {
        if (shouldDrawLabel()) {
            paintLabel(g);
        }
    }

    private void paintLabel(AbstractCanvas g) {
        if (shouldDrawLabel()) {
            // The borrowed box is returned by releaseBox whether or not anything is drawn.
            Box box = sheet.borrowBox(); box.copyBox(getTargetBox());
            if (sheet.isDrawable(box)) {
                // A kind 1 band draws its label over the parent frame without painting itself.
                if (!isOwnBox()) {
                    drawSelf(g);
                }
                DrawingObject d = getDrawingObject();
                CellFormat2 format = d.getFormat();
                sheet.applyTextStyle(g, d, level);
                // The box is moved up by the sheet's text offset before the text is laid out.
                box.originY -= sheet.textOffset;
                g.drawTextLayout(appendLabel(sheet.newFormat()), box, format);
            }
            sheet.releaseBox();
        }
    }

    @Override
    public boolean isClipped() {
        return false;
    }

    @Override
    public boolean isOverflowing(AbstractCanvas g) {
        Box targetBox = getTargetBox();
        // Overflow needs both boxes to be non-empty and the bounds to be wider or taller than the
        // target.
        return !targetBox.isEmpty() && !bounds.isEmpty()
                && (bounds.width > targetBox.width || bounds.height > targetBox.height);
    }

    @Override
    public int getDepth() {
        return 0;
    }

    @Override
    public int getZoomPercent() {
        int percent = 100;
        Box targetBox = getTargetBox();
        // Example: bounds of 200x50 in a 150x40 target give min(75, 80) = 75 percent. Integer
        // division truncates the result.
        if (bounds.width > targetBox.width) {
            percent = 100 * targetBox.width / bounds.width;
        }
        if (bounds.height > targetBox.height) {
            percent = Math.min(percent, 100 * targetBox.height / bounds.height);
        }
        return percent;
    }

    @Override
    public void drawOverlay(AbstractCanvas g) {
        DrawingObject d = getDrawingObject();
        sheet.applyTextStyle(g, d, level);
        FormatBuffer b = appendLabel(sheet.newFormat());
        // Unlike paintLabel, this draws into the band's own bounds, without checking
        // shouldDrawLabel, and passes an extra option value.
        g.drawTextLayout(b, bounds, d.getFormat(), 32768L);
    }
}
