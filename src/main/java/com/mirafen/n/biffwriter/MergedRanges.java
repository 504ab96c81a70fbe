package com.mirafen.n.biffwriter;

/**
 * The lines of a pivot axis (rows or columns) and the fields they are built from.
 */
interface MergedRanges
{
    /** Number of fields on the axis. */
    int size();

    /** The field at a position of the axis. */
    AbstractPivotItem getItem(int index);

    int getLineCount();

    CellRangeRecord getLine(int index);

    /** True when the data field ("Values") is one of the axis fields. */
    boolean containsDataField();

    /** True for lines that are not written (blank lines). */
    boolean isExcluded(CellRangeRecord line);
}
