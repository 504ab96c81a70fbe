/*
 * Keeps the start and end of a date series fill as packed long keys rather than serial doubles.
 * The keys are set either from serial numbers, converted through the workbook's date base, or from
 * separate date and time parts. They are turned back into serials when read. A copy takes both
 * keys before the base fill state is copied.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.Workbook;

/**
 * Date series fill whose start and end are kept as packed date keys.
 */
public class PackedCellRange
    extends DateSeriesFill
{
    /**
     * Packed layout from low to high bits: second in bits 0-7, minute in 8-15, hour in 16-23, day
     * in 24-31, month in 32-47 and year from bit 48. With the parts in their usual ranges, a
     * larger key is a later moment.
     */
    private long startKey;
    private long endKey;

    public PackedCellRange(Cell root, int stepUnit, int step)
    {
        super(root, null, stepUnit, step);
    }

    @Override
    public Copyable createCopy(EvalContext copyinfo)
    {
        return new PackedCellRange((Cell)getRoot().getCopy(copyinfo),
            getStepUnit(), getRoot().getBook().getDefaultStep());
    }

    @Override
    public void copyBase(CellSink source, EvalContext copyinfo)
    {
        PackedCellRange other = (PackedCellRange)source;
        startKey = other.startKey;
        endKey = other.endKey;
        super.copyBase(source, copyinfo);
    }

    @Override
    public final double getSourceMin()
    {
        return DateTimeValue.toSerial(startKey);
    }

    @Override
    public final long getSourceStartBits()
    {
        return startKey;
    }

    @Override
    public final void setSourceStart(double aMinimum)
    {
        startKey =
            DateTimeValue.packFromDouble(getRoot().getBook().getDateBase(), aMinimum);
    }

    @Override
    public final void applyBounds(int year, int month, int day,
        int hour, int minute, int second)
    {
        // Worked example: day 3, hour 1, minute 2 and second 4 give a low word of 0x03010204,
        // while month and year fill the high word. The cast to long before << 32 is needed because
        // Java leaves an int shifted by 32 unchanged.
        startKey = (second) +
            (minute << 8) +
            (hour << 16) +
            (day << 24) +
            ((long)((month) + (year << 16)) << 32);
    }

    @Override
    public final double getSourceMax()
    {
        return DateTimeValue.toSerial(endKey);
    }

    @Override
    public final long getSourceEndBits()
    {
        return endKey;
    }

    @Override
    public final void setSourceEnd(double aMaximum)
    {
        endKey = DateTimeValue.packFromDouble(getRoot().getBook().getDateBase(), aMaximum);
    }

    @Override
    public final void resetBounds(int year, int month, int day,
        int hour, int minute, int second)
    {
        // Same packing as applyBounds, applied to the end key.
        endKey = (second) +
            (minute << 8) +
            (hour << 16) +
            (day << 24) +
            ((long)((month) + (year << 16)) << 32);
    }

    @Override
    protected Criteria createCriteria(Workbook book)
    {
        return book.getCriteria(14);
    }
}
