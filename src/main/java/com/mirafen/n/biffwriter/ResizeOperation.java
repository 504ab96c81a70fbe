package com.mirafen.n.biffwriter;

import com.mirafen.border.Rect;
import com.mirafen.tool.ViewEvent;
import com.mirafen.ui2.ModelEvent;

/**
 * An undoable drag that resizes the drop-down of a pivot item: the offsets are clipped to the
 * owner's bounds when it starts, and the item is laid out again when it finishes.
 */
public class ResizeOperation implements ViewEvent
{
    private final Object range;
    private final ModelEvent.EventSource kind;
    private final ModelEvent.EventSource mode;
    private final int dx;
    private final int dy;
    private final Rect clip;
    private CellSource source;
    private int appliedDx;
    private int appliedDy;
    private boolean started;

    public ResizeOperation(Object range, ModelEvent.EventSource kind, ModelEvent.EventSource mode, int dx, int dy, Rect clip)
    {
        this.range = range;
        this.kind = kind;
        this.mode = mode;
        this.dx = dx;
        this.dy = dy;
        this.clip = clip;
    }

    /** The item whose drop-down is resized. */
    public void bind(CellSource source)
    {
        this.source = source;
    }

    public Object getRange() { return range; }
    public ModelEvent.EventSource getKind() { return kind; }
    public ModelEvent.EventSource getMode() { return mode; }

    /** Clips the drag to the clip rectangle. */
    public void start()
    {
        appliedDx = Math.max(-clip.getWidth(), Math.min(clip.getWidth(), dx));
        appliedDy = Math.max(-clip.getHeight(), Math.min(clip.getHeight(), dy));
        started = true;
    }

    public int getAppliedDx() { return appliedDx; }
    public int getAppliedDy() { return appliedDy; }

    public String getName()
    {
        return null;
    }

    /** The resized item is laid out again. */
    public void finish()
    {
        if (started && source != null)
        {
            AbstractPivotItem.fromAccessor(source).invalidate();
        }
        started = false;
    }

    public void cancel()
    {
        appliedDx = 0;
        appliedDy = 0;
        started = false;
    }
}
