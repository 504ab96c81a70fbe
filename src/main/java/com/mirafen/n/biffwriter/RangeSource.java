package com.mirafen.n.biffwriter;

import com.mirafen.core.CellNode;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.ValueSource;

/**
 * A pivot cache content taken from a range of cells (cache type 3): the sheet and range the
 * records are read from. It is attached to the cache that reads it.
 */
public class RangeSource extends Composite implements ValueSource
{
    private com.mirafen.sheet.Cell sheet;
    private final CellRange range = new CellRange();
    private Worksheet cache;

    public RangeSource(com.mirafen.sheet.Cell sheet, CellRange range)
    {
        this.sheet = sheet;
        if (range != null)
        {
            this.range.assign(range);
        }
    }

    @Override
    public Copyable newInstance(EvalContext context)
    {
        return new RangeSource(sheet, range);
    }

    @Override
    public void copy(CellSink source, EvalContext context)
    {
        RangeSource other = (RangeSource) source;
        sheet = other.sheet;
        range.assign(other.range);
        super.copy(source, context);
    }

    /** Shares the other node's sheet and range. */
    public void link(CellNode other, EvalContext context)
    {
        copy(other, context);
    }

    public com.mirafen.sheet.Cell getSheet()
    {
        return sheet;
    }

    public CellRange getRange()
    {
        return range;
    }

    public Worksheet getCache()
    {
        return cache;
    }

    public void attach(Worksheet cache)
    {
        this.cache = cache;
    }

    /** Columns (offsets in the range) whose numbers are date serials. */
    private final java.util.Set<Integer> dateColumns = new java.util.HashSet<Integer>();

    /** Marks a column of the range as holding dates, as the cache definition says. */
    public void markDateColumn(int offset)
    {
        dateColumns.add(offset);
    }

    /** The date of a serial number (days since 1899-12-30, the fraction the time of day). */
    static java.util.Calendar dateOf(double serial)
    {
        java.util.Calendar date = new java.util.GregorianCalendar(1899, java.util.Calendar.DECEMBER, 30);
        int days = (int) Math.floor(serial);
        date.add(java.util.Calendar.DAY_OF_MONTH, days);
        date.add(java.util.Calendar.SECOND, (int) Math.round((serial - days) * 86400));
        return date;
    }

    /**
     * Reads the range into the cache: each column is a field named by its first row, whose values
     * are the cells below. A field that exists (by name) is read again; others are added.
     */
    public void fill(Worksheet cache)
    {
        for (int col = range.getTop(); col <= range.getBottom(); col++)
        {
            com.mirafen.sheet.CellData head = sheet.getCell(range.getLeft(), col);
            TextBuffer name = new TextBuffer(head != null && head.isText() ? head.text.toString()
                : "Column" + (col - range.getTop() + 1));
            Cell field = cache.findCell(name);
            if (field == null)
            {
                field = cache.newCell(false);
                field.setText(name);
            }
            field.reset();
            boolean dates = dateColumns.contains(col - range.getTop());
            for (int row = range.getLeft() + 1; row <= range.getRight(); row++)
            {
                com.mirafen.sheet.CellData data = sheet.getCell(row, col);
                Value value;
                if (data == null || data.isEmpty() || data.isBlank())
                {
                    value = field.missingValue();
                }
                else if (data.isText())
                {
                    value = field.textValue(data.text.toString());
                }
                else if (data.isBool())
                {
                    value = field.booleanValue(data.number != 0);
                }
                else if (data.isError())
                {
                    value = field.errorValue(data.errorCode());
                }
                else
                {
                    value = dates ? field.dateValue(dateOf(data.number)) : field.numberValue(data.number);
                }
                field.addValue(value);
            }
            field.prepare();
            field.setRow(range.getRight() - range.getLeft());
        }
        // the cache holds the records of every row below the names, one value a field each
        cache.setCurrentRow(range.getRight() - range.getLeft());
        cache.setFieldCount(cache.getCellCount());
    }

    /** 0 when both read the same range of the same sheet, else 1. */
    public int compare(RangeSource other, EvalContext context)
    {
        return other != null && other.sheet == sheet && other.range.isEqualTo(range) ? 0 : 1;
    }
}
