package com.mirafen.n.biffwriter;

import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * What a pivot range selection is attached to while it is read: the cache field (cell) of a
 * row, the row and level, whether labels wrap, and the values of the field it selects.
 */
public class CellAttachment extends Composite implements Selection.Attachment
{
    private final Selection range;
    private final Cell cell;
    private final boolean wrap;
    private int row;
    private int level;
    private final java.util.List<Value> values = new java.util.ArrayList<Value>();

    public CellAttachment(Selection range, Cell cell, boolean wrap)
    {
        this.range = range;
        this.cell = cell;
        this.wrap = wrap;
    }

    @Override
    public Copyable newInstance(EvalContext context)
    {
        return new CellAttachment(range, cell, wrap);
    }

    @Override
    public void copy(CellSink source, EvalContext context)
    {
        CellAttachment other = (CellAttachment) source;
        row = other.row;
        level = other.level;
        values.clear();
        values.addAll(other.values);
        super.copy(source, context);
    }

    public Selection getRange() { return range; }
    public Cell getCell() { return cell; }
    public boolean isWrap() { return wrap; }
    public void setRow(int row) { this.row = row; }
    public int getRow() { return row; }
    public void setLevel(int level) { this.level = level; }
    public int getLevel() { return level; }

    public void addValue(Value value)
    {
        values.add(value);
    }

    public int getValueCount() { return values.size(); }
    public Value getValue(int index) { return values.get(index); }
}
