package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.Rect;
import com.mirafen.core.NodeArray;
import com.mirafen.core.ObjectStore;

/**
 * The layout record of a printer's pass. It holds the plot area of one child (load, then the
 * child's applyLayout takes it back after a query changed it), pools of scratch points and
 * rectangles, and, while recording (phase 1), the summary of what the series drew: the positions
 * and the objects each series collected. Phase 2 means a summary was recorded.
 */
public class SheetLayout {

    /** The plot area of the child loaded last. */
    public final Box bounds = new Box();

    /** The room the plot's border takes at the far edges. */
    private final BorderStyle border = new BorderStyle();

    public BorderStyle getBorder() {
        return this.border;
    }

    private int phase;
    private NodeArray positions;
    private NodeArray objects;

    private final ObjectStore points = new ObjectStore(Point2.class);
    private int pointsInUse;
    private final ObjectStore rects = new ObjectStore(Rect.class);
    private int rectsInUse;

    /**
     * Loads the plot area of child.
     */
    public void load(PrinterChild child) {
        child.fillBounds(this.bounds);
    }

    public boolean isRecording() {
        return this.phase == 1;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public NodeArray createList() {
        return new NodeArray(Object.class);
    }

    /**
     * Keeps the summary of a recording pass: the positions and objects the series collected.
     * Nothing is drawn on canvas, which only names the pass.
     */
    public void drawSummary(AbstractCanvas canvas, NodeArray positions, NodeArray objects) {
        this.positions = positions;
        this.objects = objects;
    }

    public Point2 acquirePoint() {
        if (this.pointsInUse >= this.points.size()) {
            this.points.add(new Point2());
        }
        Point2 point = (Point2) this.points.get(this.pointsInUse++);
        point.set(0, 0);
        return point;
    }

    public void releasePoint() {
        if (this.pointsInUse > 0) {
            this.pointsInUse -= 1;
        }
    }

    public Rect acquireRect() {
        if (this.rectsInUse >= this.rects.size()) {
            this.rects.add(new Rect());
        }
        Rect rect = (Rect) this.rects.get(this.rectsInUse++);
        rect.left = rect.top = rect.right = rect.bottom = 0;
        return rect;
    }

    public void releaseRect() {
        if (this.rectsInUse > 0) {
            this.rectsInUse -= 1;
        }
    }
}
