package com.mirafen.chart;

import com.mirafen.core.TrialSortedList;

/**
 * The axis line and label layout of a chart cell, attached to the cell while the cell is live.
 */
public class Pattern extends PatternHolder {

    private final CellBase owner;
    private boolean attached;
    private boolean dirty;

    Pattern(CellBase owner) {
        this.owner = owner;
    }

    public CellBase getOwner() {
        return owner;
    }

    public void attach() {
        attached = true;
    }

    public void detach() {
        attached = false;
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Back to automatic: with layout true the alignment is reset, with fixed true the fixed mark
     * is dropped.
     */
    public void resetState(boolean layout, boolean clearFixed) {
        if (layout) {
            alignment = new com.mirafen.border.CellFormat2();
        }
        if (clearFixed) {
            fixed = false;
        }
        dirty = true;
    }

    /** Adds the alignment to a list of formats to be stored. */
    public void copy(TrialSortedList list) {
        list.addSorted(alignment);
    }

    /** Writes pending changes through; the pattern is then clean. */
    public void flush() {
        dirty = false;
    }

    public boolean isDirty() {
        return dirty;
    }
}
