package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * An entry of a pivot area rule as written to the file: the field it refers to, whether it is
 * marked, and the items of that field it selects.
 */
public class SelectionEntry extends SelectionItem
{
    private boolean marked;
    private final java.util.List<PivotItem> values = new java.util.ArrayList<PivotItem>();

    public SelectionEntry(Checkable item, int fieldIndex, boolean marked)
    {
        super(item, fieldIndex);
        this.marked = marked;
    }

    @Override
    public Copyable newInstance(EvalContext context)
    {
        SelectionEntry entry = new SelectionEntry(getTarget(), getFieldIndex(), marked);
        entry.values.addAll(values);
        return entry;
    }

    public Checkable getItem()
    {
        return getTarget();
    }

    public boolean isMarked()
    {
        return marked;
    }

    public void addValue(PivotItem value)
    {
        values.add(value);
    }

    public int getValueCount()
    {
        return values.size();
    }

    public PivotItem getValue(int index)
    {
        return values.get(index);
    }
}
