package com.mirafen.chart;

import com.mirafen.border.CellFormat2;

/**
 * The line and label layout of an axis cell: the alignment of its labels and whether it is fixed
 * (set by the user rather than automatic).
 */
public class PatternHolder {

    /** The alignment of the axis labels. */
    public CellFormat2 alignment = new CellFormat2();
    boolean fixed;

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }
}
