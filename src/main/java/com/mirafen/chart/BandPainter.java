package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.Span;

/**
 * Paints the frame layer of a band: its axis line. It also tells how far outside the band the
 * band's title sits: past the tick marks and the inset of the tick labels.
 */
public class BandPainter {

    protected final Band band;

    /** Where the band's title is placed, set by layout. */
    public final Point2 titleAnchor = new Point2();

    public BandPainter(Band band) {
        this.band = band;
    }

    /**
     * Grows box to cover the axis line.
     */
    public void paintBox(Box box) {
        Span line = this.band.bounds;
        Box area = line.fillRect(new Box());
        if (box.isEmpty()) {
            box.assign(area);
        } else {
            box.unionWith(area);
        }
    }

    /**
     * Draws the axis line, or, for a null canvas, hits the band when the visitor's point lies on
     * the line.
     */
    public void visitPaint(AbstractCanvas canvas, BandVisitor visitor) {
        Span line = this.band.bounds;
        if (canvas == null) {
            if (visitor != null && line.containsPoint(visitor.x, visitor.y)) {
                visitor.hitBand(this.band);
            }
        } else {
            canvas.drawLine(line.x1, line.y1, line.x2, line.y2);
        }
    }

    /**
     * Places the band's title anchor, which the band puts measureOffset outside itself.
     */
    public void layout(AbstractCanvas canvas) {
        this.band.layoutItem(canvas, this.titleAnchor);
    }

    /**
     * The distance from the band to its title: the major tick length plus the tick label inset.
     */
    public int measureOffset(AbstractCanvas canvas) {
        return this.band.computeSpan(canvas, true) + this.band.computeInset(canvas);
    }

}
