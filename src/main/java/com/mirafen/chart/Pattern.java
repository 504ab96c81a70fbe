package com.mirafen.chart;

import com.mirafen.core.TrialSortedList;

/**
 * The axis line and label layout of a chart cell, attached to the cell while the cell is live.
 */
public class Pattern extends PatternHolder {

    Pattern(CellBase owner) {
    }

    public void attach() {
    }

    public void detach() {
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
    }

    /** Adds the alignment to a list of formats to be stored. */
    public void copy(TrialSortedList list) {
        list.addSorted(alignment);
    }

    /** Writes pending changes through. */
    public void flush() {
    }
}
