package com.mirafen.n.biffwriter;

import com.mirafen.core.CellNode;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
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

    /** 0 when both read the same range of the same sheet, else 1. */
    public int compare(RangeSource other, EvalContext context)
    {
        return other != null && other.sheet == sheet && other.range.isEqualTo(range) ? 0 : 1;
    }
}
