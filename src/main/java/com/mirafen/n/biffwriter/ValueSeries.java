/*
 * Stores a list of doubles and writes them into cells, setting the cell format from flags gathered
 * while values were added. addValue and reset record whether any value is non-integral, whether
 * numbers were stored and whether blanks were added. applyFormat turns those flags into numeric,
 * blank and integer settings. Writing stops, and the series is marked truncated, once the cells
 * grow past 32500.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.DoubleArray;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

/**
 * <code>ValueSeries</code> stores a list of numeric values; NaN entries
 * stand for blank cells.
 */
public class ValueSeries
    extends ValueSeriesBase
{
    private static final int ALL_INTEGERS = 0x0001;
    /**
     * Starts set and is cleared by the first non-integral value, so it stays set only while every
     * added value is integral; applyFormat reads it for setIntegerValues.
     */
    private static final int COMPLETE_LIST = 0x0002;
    /**
     * Set by reset, which adds a blank.
     */
    private static final int SPARSE_LIST = 0x0004;
    /**
     * Set once addValue has stored a number; blanks added by reset do not set it.
     */
    private static final int VALUES_STORED = 0x0008;

    /**
     * A single shared instance that cellAt returns for every number, overwritten on each call.
     */
    private DoubleValue nanCell;
    private StubSink blankCell;
    private DoubleArray values = new Cell.DoubleList();
    private int flags;
    private boolean truncated;

    ValueSeries()
    {
        nanCell = new DoubleValue(Double.NaN);
        blankCell = new StubSink();
        flags = COMPLETE_LIST;
    }

    @Override
    public Copyable createCopy(EvalContext copyinfo)
    {
        ValueSeries strings = new ValueSeries();

        strings.copyBase(this, copyinfo);
        return strings;
    }

    @Override
    public void copyBase(CellSink source, EvalContext copyinfo)
    {
        ValueSeries other = (ValueSeries)source;
        values.copy(other.values, copyinfo);
        flags = other.flags;
        truncated = other.truncated;
        super.copyBase(source, copyinfo);
    }

    @Override
    public int compare(CellSink compare, EvalContext copyinfo)
    {
        if (compare instanceof ValueSeries)
        {
            ValueSeries other = (ValueSeries)compare;

            // Equal only when the values match and truncation agrees; flags are not compared. Any
            // object that is not a ValueSeries compares as 1.
            if (!values.equals(other.values) || (truncated != other.truncated))
            {
                return 1;
            }
        }
        else
        {
            return 1;
        }

        return 0;
    }

    @Override
    protected void reset()
    {
        // Adds a blank entry rather than emptying the list.
        values.add(Double.NaN);
        flags |= SPARSE_LIST;
    }

    protected void addValue(double value)
    {
        values.add(value);

        // IEEEremainder(2.0, 1) is 0, so 2.0 counts as integral, while IEEEremainder(2.5, 1) is
        // 0.5, which clears COMPLETE_LIST. NaN and infinities give NaN, which is not 0, so they
        // clear it too.
        if (Math.IEEEremainder(value, 1) == 0.0)
        {
            flags |= ALL_INTEGERS;
        }
        else
        {
            flags &= ~COMPLETE_LIST;
        }

        flags |= VALUES_STORED;
    }

    /**
     * Stops and marks the series as truncated once the cells hold more
     * than 32500 entries, unless the check is suppressed.
     */
    @Override
    protected boolean writeValues(Cell cells, boolean truncationSuppressed)
    {
        // A series that is already truncated refuses another write unless the check is suppressed.
        if ((truncated == true) && !truncationSuppressed)
        {
            return false;
        }

        int count = values.getSize();
        cells.setCount(count);

        for (int j = 0; j < count; ++j)
        {
            double value = values.get(j);

            if (Double.isNaN(value))
            {
                cells.addBlank(true);
            }
            else
            {
                cells.addNumber(value, true);
            }

            // The length is checked after each entry, so the entry that crosses 32500 is written
            // before truncate is called.
            if (!truncationSuppressed && (cells.getLength() > 32500))
            {
                cells.truncate();
                truncated = true;
                return false;
            }
        }

        return true;
    }

    @Override
    protected CellValue cellAt(int row)
    {
        if ((row < 0) || (row >= values.getSize()))
        {
            return null;
        }

        double value = values.get(row);

        if (Double.isNaN(value))
        {
            return blankCell;
        }

        // The returned cell is shared and changes on the next call, so callers must read it before
        // calling cellAt again.
        nanCell.setValue(value);
        return nanCell;
    }

    @Override
    protected int size()
    {
        return values.getSize();
    }

    @Override
    protected void removeAt(int offset)
    {
        // Shifts later entries down by one, then drops the last slot.
        for (int j = offset + 1; j < values.getSize(); ++j)
        {
            values.set(j - 1, values.get(j));
        }

        values.resize(values.getSize() - 1, false);
    }

    @Override
    protected void finish()
    {
        // do nothing.
    }

    @Override
    protected void applyFormat(Cell cells)
    {
        // An empty series leaves the cell format untouched.
        if (values.getSize() > 0)
        {
            cells.setTextual(false);
            cells.setHasBlanks(
                (flags & SPARSE_LIST) != 0);
            cells.setLogical(
                false);

            if ((flags & VALUES_STORED) != 0)
            {
                cells.setDefaultFormat(false);
                cells.setNumeric(true);
                cells.setIntegerValues(
                    (flags & COMPLETE_LIST) != 0);
            }
            else
            {
                // No number was stored through addValue, so the default format is used.
                cells.setDefaultFormat(true);
                cells.setIntegerValues(false);
            }
        }
    }
}
