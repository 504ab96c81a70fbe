/*
 * Lays out and paints the axis bands of one series: a primary and a secondary part, plus an
 * optional tertiary part, all placed inside one shared extent box. The constructor builds only the
 * secondary part, so bindCell must run before any layout or paint, because it creates the primary
 * part and attaches a cell to each part. measure then lays the parts out against the pane less the
 * measured insets and narrows the caller's range. arrange then turns that range into the extent's
 * span and moves each part onto the pixel where the other part crosses it. Each paint pass visits
 * the secondary part first, then the primary, then the tertiary.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.border.Span;
import com.mirafen.core.NodeArray;

class CellSplitter extends LayoutItem
{
    /**
     * Null until the first bindCell; it is rebuilt whenever isFixed rejects the type code of the
     * cell in store slot 0.
     */
    BandFrame primary;
    BandFrame secondary;
    /**
     * Exists only after setTertiary(true) and until setTertiary(false); hasTertiary is simply a
     * null test on this field.
     */
    BandFrame tertiary;

    GridSheet host;
    /**
     * The box the parts are laid out in: layoutParts rebuilds it from this item less the measured
     * insets, arrange sets its span along the layout axis, and visitPost hands it to the host.
     */
    Box extent;

    /**
     * Built over the secondary part; secondaryHandle is built over the tertiary part and is
     * created and dropped together with it.
     */
    private BandHandle primaryHandle;
    private BandHandle secondaryHandle;

    /**
     * Only the secondary part (a CellPart) and its handle are made here; primary stays null until
     * bindCell.
     */
    CellSplitter(GridSheet sheet)
    {
        this.host = sheet;
        this.secondary = createPart(true);
        this.primaryHandle = createHandle(secondary);
        extent = new Box();
    }

    void addBounds(Box box)
    {
        primary.addBounds(box);
        secondary.addBounds(box);
        if (hasTertiary())
        {
            tertiary.addBounds(box);
        }
    }

    /**
     * With hideObjects only the primary part is collected; otherwise the secondary part and, if
     * present, the tertiary part. A part is added only when its item has objects.
     */
    void collectObjects(NodeArray list, boolean hideObjects)
    {
        if (hideObjects)
        {
            if (primary.item.hasObjects())
            {
                list.addItem((Object) primary.item);
            }
        }
        else
        {
            if (secondary.item.hasObjects())
            {
                list.addItem((Object) secondary.item);
            }
            if (hasTertiary())
            {
                if (tertiary.item.hasObjects())
                {
                    list.addItem((Object) tertiary.item);
                }
            }
        }
    }

    /**
     * Paints the secondary part before the primary part, with the tertiary part last; visitItems
     * and visitLayer keep the same order.
     */
    void visitFirst(AbstractCanvas canvas, BandVisitor visitor)
    {
        secondary.render(canvas, visitor);
        primary.render(canvas, visitor);
        if (hasTertiary())
        {
            tertiary.render(canvas, visitor);

        }
    }

    void visitItems(AbstractCanvas canvas, BandVisitor visitor)
    {
        secondary.repaint(canvas, visitor);
        primary.repaint(canvas, visitor);
        if (hasTertiary())
        {
            tertiary.repaint(canvas, visitor);
        }
    }

    void visitLayer(AbstractCanvas canvas, BandVisitor visitor, boolean atEdge)
    {
        secondary.renderWith(canvas, visitor, atEdge);
        primary.renderWith(canvas, visitor, atEdge);
        if (hasTertiary())
        {
            tertiary.renderWith(canvas, visitor, atEdge);
        }
    }

    /**
     * With a canvas, the host detaches the extent before the parts refresh and attaches it again
     * afterwards. A null canvas skips both host calls but still refreshes every part.
     */
    void visitPost(AbstractCanvas canvas, BandVisitor visitor)
    {
        if (canvas != null)
        {
            getHost().detach(canvas, extent);
        }
        secondary.refresh(canvas, visitor);
        primary.refresh(canvas, visitor);
        if (hasTertiary())
        {
            tertiary.refresh(canvas, visitor);
        }
        if (canvas != null)
        {
            getHost().attach(canvas, extent);
        }
    }

    /**
     * Draws only the handles; the second handle exists only together with the tertiary part.
     */
    void visitLast(AbstractCanvas canvas, BandVisitor visitor)
    {
        primaryHandle.draw(canvas, visitor);
        if (hasTertiary())
        {
            secondaryHandle.draw(canvas, visitor);
        }
    }

    /**
     * Adds the series' extent to area, the hot area the collection gathers over all its series.
     */
    void registerHotArea(AbstractCanvas canvas, Rect area)
    {
        Rect own = new Rect(extent);
        if (own.isEmpty())
        {
            return;
        }
        // An empty extent leaves area unchanged, and an empty area takes the extent as it is.
        // Otherwise the two are joined: area (0,0,10,10) with extent (5,5,20,8) becomes
        // (0,0,20,10).
        if (area.isEmpty())
        {
            area.copyFrom(own);
        }
        else
        {
            area.setBounds(Math.min(area.left, own.left), Math.min(area.top, own.top),
                Math.max(area.right, own.right), Math.max(area.bottom, own.bottom));
        }
    }

    /**
     * Any part other than primary, including the tertiary part or null, maps to primary; only
     * primary maps to secondary.
     */
    BandFrame otherPart(BandFrame part)
    {
        return part != primary ? primary : secondary;
    }

    SeriesCollection getHost()
    {
        return ((SeriesCollection) host.getFirst());
    }

    int getIndex()
    {
        return getHost().indexOf(this);
    }

    CellStore getCellRef()
    {
        return host.getCells();
    }

    void drawItems(AbstractCanvas canvas, Rect clip)
    {
        primary.item.paint(canvas, clip);
        secondary.item.paint(canvas, clip);
        if (hasTertiary())
        {
            tertiary.item.paint(canvas, clip);
        }
    }

    /**
     * Attaches the primary part to store slot 0, the secondary part to cell, and the tertiary part
     * to the host's category rows at index 1. Flags are updated and handles reset only after all
     * attaches.
     */
    void bindCell(CellBase cell)
    {
        CellStore store = getCellRef();

        // Store slot 0 always feeds the primary part; the value axis of the secondary axis group
        // (category 1) feeds the tertiary part.
        CellBase primary = store.get(0);
        // A new primary part is built when there is none yet or when it cannot take slot 0's type
        // code; a text-type cell (isTypeCH) gives a CellPart, any other type gives a ShapePart.
        if (this.primary == null ||
            !this.primary.isFixed(primary.getTypeCode()))
        {
            this.primary = createPart(primary.isTypeCH());
        }

        this.primary.attach(primary);
        this.secondary.attach(cell);
        if (hasTertiary())
        {
            this.tertiary.attach(getHost().getCategories().getRows(1));
        }

        this.primary.updateFlags();
        this.secondary.updateFlags();
        this.primaryHandle.reset();
        if (hasTertiary())
        {
            this.tertiary.updateFlags();
            this.secondaryHandle.reset();
        }

    }

    /**
     * Only the primary and secondary spans count; a tertiary part with no span does not clear
     * this.
     */
    boolean hasContent()
    {
        return this.primary.getSpan() > 0 && this.secondary.getSpan() > 0;
    }

    /**
     * Direction 1 flips a part when the other part is reversed, direction 2 when it is not, and
     * any other direction falls back to isFlipped. A tertiary part counts as "not primary" here,
     * so it follows the primary part's reversal.
     */
    boolean resolveFlip(BandFrame part)
    {
        boolean result = false;
        switch (part.getDirection())
        {
            case 1:
                result = part == this.primary ?
                         this.secondary.metrics.isReversed() :
                         this.primary.metrics.isReversed();
                break;
            case 2:
                result = part == this.primary ?
                         !this.secondary.metrics.isReversed() :
                         !this.primary.metrics.isReversed();
                break;
            default:
                result = isFlipped(part);
                break;
        }
        return result;
    }

    /**
     * The primary and secondary parts each flip when the other part has a crossing. The tertiary
     * part flips when the primary part is not reversed (with the chart options enabled), or else
     * when the primary part has no crossing.
     */
    boolean isFlipped(BandFrame part)
    {
        boolean result = false;
        if (part == this.primary)
        {
            result = hasCrossing(this.secondary);
        }
        else if (part == this.secondary)
        {
            result = hasCrossing(this.primary);
        }
        else
        {
            // must be tertiary
            if (host.getChart().getOptions().isEnabled())
            {
                result = !this.primary.metrics.isReversed();
            }
            else
            {
                result = !hasCrossing(this.primary);
            }
        }
        return result;
    }

    boolean isPrimary(BandFrame part)
    {
        return part == this.primary;
    }

    boolean isTertiary(BandFrame part)
    {
        return part == this.tertiary;
    }

    void layoutContent(AbstractCanvas canvas)
    {
        this.primary.layoutParts(canvas);
        this.secondary.layoutParts(canvas);
        this.primaryHandle.cleanup(canvas);
        if (hasTertiary())
        {
            this.tertiary.layoutParts(canvas);
            this.secondaryHandle.cleanup(canvas);
        }
    }

    /**
     * Runs several layout passes: the secondary and tertiary parts measure their insets into
     * bounds, the layout is redone so the primary part sees those insets, then the primary part
     * measures and the layout runs once more. host.update(2) follows the final pass.
     */
    void measure(AbstractCanvas canvas, Point2 range)
    {
        boolean reversed = getHost().transposed;

        Rect bounds = host.createRect();
        Rect primaryBounds = host.createRect();

        layoutParts(canvas, bounds);
        this.secondary.update(canvas);
        this.secondary.measure(canvas, bounds);
        if (hasTertiary())
        {
            this.tertiary.update(canvas);
            this.tertiary.measure(canvas, bounds);
        }
        layoutParts(canvas, bounds);
        this.primary.update(canvas);
        // The primary part first measures into its own rect, so the code can see whether it needs
        // more room than the shared bounds. If primaryBounds is 120 wide and bounds is 100 wide,
        // growX is 20 and bounds.x1 moves right by 20; a height that is not larger gives a growY
        // of 0.
        if (reversed)
        {
            // let the primary part grow beyond the shared bounds if it needs more room
            this.primary.measure(canvas, primaryBounds);
            int growX = Math.max(0, primaryBounds.getWidth() - bounds.getWidth());
            int growY = Math.max(0, primaryBounds.getHeight() - bounds.getHeight());
            if (growX > 0 || growY > 0)
            {
                this.primary.bounds.x1 += growX;
                this.primary.bounds.y2 -= growY;
                this.primary.update(canvas);
            }
        }
        this.primary.measure(canvas, bounds);
        layoutParts(canvas, bounds);
        host.update(2);

        // The caller's range is narrowed to the extent, along x when transposed and along y
        // otherwise. For example, range (0,500) with extent originY 30 and bottom 470 becomes
        // (30,470).
        if (reversed)
        {
            range.column = Math.max(range.column, extent.originX);
            range.row = Math.min(range.row, extent.getRight());
        }
        else
        {
            range.column = Math.max(range.column, extent.originY);
            range.row = Math.min(range.row, extent.getBottom());
        }
    }

    /**
     * The range sets the extent's span along the layout axis. Each part's span then collapses onto
     * the other part where it crosses it (BandMetrics.getHeader: zero, the minimum, the maximum or
     * the cross value).
     */
    void arrange(AbstractCanvas canvas, Point2 range)
    {
        Span primarySpan = this.primary.bounds;
        Span secondarySpan = this.secondary.bounds;
        // When transposed, the range spans x: a range of (30,470) gives originX 30 and width 440.
        // The null rect keeps that extent while the parts are laid out again, after which each
        // part collapses to a line at the other part's crossing.
        if (getHost().transposed)
        {
            extent.originX = range.column;
            extent.width = range.row - range.column;

            layoutParts(canvas, (Rect) null);
            primarySpan.y1 = primarySpan.y2 = crossing(this.secondary);
            secondarySpan.x1 = secondarySpan.x2 = crossing(this.primary);
        }
        else
        {
            extent.originY = range.column;
            extent.height = range.row - range.column;

            layoutParts(canvas, (Rect) null);
            primarySpan.x1 = primarySpan.x2 = crossing(this.secondary);
            secondarySpan.y1 = secondarySpan.y2 = crossing(this.primary);
        }
    }

    /** The pixel on part where the other part crosses it, within part. */
    private static int crossing(BandFrame part)
    {
        return ((AxisScale) part.sizer).toPixel(part.metrics.getHeader(), true);
    }

    /**
     * A selected part becomes a vertical line: at the right edge less the border width when
     * leading, or else at the left edge, running from the top down to the bottom less the border
     * height. Any other part becomes a horizontal line: at the top when leading, or else at the
     * bottom less the border height, running from the left edge to the right edge less the border
     * width.
     */
    private void layoutPart(AbstractCanvas canvas, BandFrame part)
    {
        BorderStyle border = getHost().getLayout().getBorder();

        int left, top, right, bottom;

        if (part.selected)
        {
            right = left = part.leading ? extent.getRight() - canvas.getWidth(border) :
                           extent.originX;
            top = extent.originY;
            bottom = extent.getBottom() - canvas.getHeight(border);
        }
        else
        {
            top = bottom = part.leading ? extent.originY :
                           extent.getBottom() - canvas.getHeight(border);
            left = extent.originX;
            right = extent.getRight() - canvas.getWidth(border);
        }

        part.bounds.setCorners(left, top, right, bottom);
    }

    private void layoutParts(AbstractCanvas canvas, Rect bounds)
    {
        if (bounds != null)
        {
            // The extent is the pane less the insets measured into bounds; a null rect skips
            // this, keeping the previous extent.
            extent.assign(this);
            extent.shrinkByRect(bounds);
        }

        // Every part's bounds are derived again from the extent, even when it was kept.
        layoutPart(canvas, this.primary);
        layoutPart(canvas, this.secondary);

        if (hasTertiary())
        {
            layoutPart(canvas, this.tertiary);
        }
    }

    /**
     * true builds the tertiary part (a CellPart) and its handle only when they are absent, so an
     * existing tertiary part is kept; false drops both.
     */
    void setTertiary(boolean hasTertiary)
    {
        if (hasTertiary)
        {
            if (!hasTertiary())
            {
                this.tertiary = createPart(true);
                this.secondaryHandle = createHandle(this.tertiary);
            }
        }
        else
        {
            this.tertiary = null;
            this.secondaryHandle = null;
        }
    }

    boolean hasTertiary()
    {
        return this.tertiary != null;
    }

    BandFrame createPart(boolean cellPart)
    {
        return cellPart ? (BandFrame) new CellPart(this) :
               (BandFrame) new ShapePart(this);
    }

    private BandHandle createHandle(BandFrame part)
    {
        return new BandHandle(part);
    }

    /**
     * True exactly when one of reversed and crossesAtMax holds: a reversed scale that also crosses
     * at its maximum gives false, because the two cancel.
     */
    private boolean hasCrossing(BandFrame part)
    {
        boolean ra = part.metrics.isReversed();
        boolean rb = part.metrics.crossesAtMax();
        return (ra || rb) && ra != rb;
    }

}
