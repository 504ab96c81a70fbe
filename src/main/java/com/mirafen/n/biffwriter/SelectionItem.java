package com.mirafen.n.biffwriter;

import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * A condition of a pivot area selection: the cells showing its target (a field, or an item of a
 * field) are selected. Without a target it covers the whole table.
 */
public class SelectionItem extends Composite
{
    private Checkable target;
    private int fieldIndex = -1;

    public SelectionItem()
    {
    }

    public SelectionItem(Checkable target, int fieldIndex)
    {
        this.target = target;
        this.fieldIndex = fieldIndex;
    }

    @Override
    public Copyable newInstance(EvalContext context)
    {
        return new SelectionItem();
    }

    @Override
    public void copy(CellSink source, EvalContext context)
    {
        SelectionItem other = (SelectionItem) source;
        target = other.target;
        fieldIndex = other.fieldIndex;
        super.copy(source, context);
    }

    public Checkable getTarget()
    {
        return target;
    }

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    /** The item holds while its target does. */
    public boolean isSatisfied()
    {
        return target == null || target.isSatisfied();
    }

    public boolean isComposite()
    {
        return false;
    }

    public boolean isWholeSheet()
    {
        return target == null;
    }

    /** Resolves the target again from the field index after the table changed. */
    public void refresh()
    {
        if (target instanceof PivotField)
        {
            PivotField field = (PivotField) target;
            fieldIndex = field.getIndex();
        }
    }

    public boolean sameAs(SelectionItem other)
    {
        return other != null && other.getClass() == getClass() && other.target == target
            && other.fieldIndex == fieldIndex;
    }

    /** True when the line shows the target on the given level (any level for -1). */
    boolean shows(Axis axis, CellRangeRecord line, int level)
    {
        if (target == null)
        {
            return true;
        }
        for (int l = 0; l < line.getItemCount(); l++)
        {
            if (level >= 0 && l != level)
            {
                continue;
            }
            if (line.getItem(l) == target || axis.rowAt(l) == target)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the cell of the table at row, col (-1 for none) lies on a row or column line
     * showing the target.
     */
    public boolean matches(SheetRecord record, int row, int col)
    {
        if (target == null)
        {
            return true;
        }
        Axis rows = record.getRowAxis();
        int line = row - record.getDataFirstRow();
        if (row >= 0 && line >= 0 && line < rows.getLineCount() && shows(rows, rows.getLine(line), -1))
        {
            return true;
        }
        Axis cols = record.getColumnAxis();
        line = col - record.getDataFirstColumn();
        return col >= 0 && line >= 0 && line < cols.getLineCount() && shows(cols, cols.getLine(line), -1);
    }

    /** True when line i of the axis shows the target on the binding's level. */
    public boolean matches(Axis holder, AxisEntry.Binding binding, int i)
    {
        return i >= 0 && i < holder.getLineCount()
            && shows(holder, holder.getLine(i), binding != null ? binding.getLevel() : -1);
    }
}
