/*
 * Base class for dragging a shape on a grid sheet. start records the pointer. Each drag step first
 * calls preview, then calls moveBy when the host is idle and resizeBy when it is not, and reacts
 * only if hasChanged reports a difference. The live-update setting is read once in the
 * constructor. In live mode every changed step is committed and repainted through commitBounds.
 * Otherwise each step is drawn as an outline on the host panel's overlay, and finish commits once
 * and ends the overlay.
 */
package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Box;

/**
 *  Dragger abstract base.
 *
 */
public abstract class AbstractDragger implements DragListener {

    public DelayedTask host;
    public GridSheet sheet;
    /**
     * Repaint area. adjust fills it with the subclass's current extent, and commitBounds widens it
     * with the sheet's dirty region.
     */
    public Box bounds;
    /**
     * True once an outline has been drawn on the overlay, so the next paintOverlay calls drawBase
     * first. start clears it.
     */
    public boolean dirty;

    public AbstractDragger(DelayedTask host) {
        this.host = host;
        sheet = this.host.getView();
        immediate = sheet.getSettings().isLiveUpdate();
        bounds = new Box();
    }

    public abstract boolean isApplicable();

    public abstract void preview();

    public abstract Box adjust(Box r);

    public abstract void commit(boolean force);

    public abstract void drawCurrent(AbstractCanvas g);

    public abstract void drawBase(AbstractCanvas g);

    public abstract boolean hasChanged();

    public abstract void moveBy(int x, int y);

    public abstract void resizeBy(int x, int y);

    public abstract void showFeedback();

    @Override
    public void drag(int x2, int y2) {
        preview();

        // In live mode, bounds is refilled with the extent before the move, so the commit also
        // repaints the area the shape leaves.
        if (immediate) {
            adjust(bounds);
        }

        if (host.isIdle()) moveBy(x2, y2);
        else resizeBy(x2, y2);

        if (hasChanged()) {
            if (immediate)
                commit(false);
            else
                paintOverlay();
        }
    }

    @Override
    public void finish() {
        showFeedback();

        // Live mode has already committed every changed step, so the final commit runs only when
        // isApplicable agrees. Overlay mode commits here for the first time.
        if (immediate) {
            if (isApplicable()) commit(true);
        } else {
            commit(true);

            hostPanel().endOverlay();
        }
    }

    public void refreshHost() {
        hostPanel().refresh();
    }

    public void commitBounds() {
        Box old_size = sheet.getDirtyBounds();
        // adjust overwrites the dirty box with the current extent. The union then covers both the
        // earlier extent held in bounds and the current one.
        bounds.unionWith(adjust(old_size));

        sheet.clearDirtyBounds();

        hostPanel().repaint(bounds);
    }

    /**
     * Pointer position last consumed by a step. Subclasses shift it when they clamp a move.
     */
    public int lastX;
    public int lastY;

    @Override
    public void start(int x, int y) {
        this.lastX = x;
        this.lastY = y;

        // In overlay mode, bounds is set once to the starting extent, and no base outline exists
        // yet.
        if (!immediate) {
            adjust(bounds);

            dirty = false;
        }
    }

    private HostPanel hostPanel() {
        return host.getViewOwner();
    }

    private void paintOverlay() {
        HostPanel panel = hostPanel();

        if (panel.isOverlayActive()) {

            AbstractCanvas g = panel.canvas;
            g.clearPen();

            // drawBase draws the state captured by preview before the new outline is drawn.
            if (dirty) drawBase(g);

            drawCurrent(g);

            dirty = true;
        }
    }

    private boolean immediate;

}
