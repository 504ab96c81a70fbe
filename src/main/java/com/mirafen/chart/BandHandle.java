package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Span;

/**
 * The grip of one part of a split band, on the middle of the part's line: it is painted as a
 * small square, and a pointer on it hits the part.
 */
class BandHandle {

    /** Half the side of the grip square, in pixels. */
    private static final int HALF = 3;

    private final BandFrame part;
    private final Box box = new Box();
    private boolean placed;

    BandHandle(BandFrame part) {
        this.part = part;
    }

    /**
     * Places the grip on the middle of the part's current line.
     */
    void reset() {
        Span line = this.part.bounds;
        int cx = (line.x1 + line.x2) / 2;
        int cy = (line.y1 + line.y2) / 2;
        this.box.setBounds(cx - HALF, cy - HALF, 2 * HALF + 1, 2 * HALF + 1);
        this.placed = true;
    }

    /**
     * Paints the grip, or, for a null canvas, hits the part when the visitor's point is on it.
     */
    void draw(AbstractCanvas canvas, BandVisitor visitor) {
        if (!this.placed) {
            this.reset();
        }
        if (canvas == null) {
            if (visitor != null && this.box.containsPoint(visitor.x, visitor.y)) {
                visitor.hitBand(this.part);
            }
        } else {
            canvas.fillRect(this.box.originX, this.box.originY, this.box.width, this.box.height);
        }
    }

    /**
     * Forgets the placement; the next draw places the grip on the part's line again.
     */
    void cleanup(AbstractCanvas canvas) {
        this.placed = false;
    }
}
