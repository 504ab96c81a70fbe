package com.mirafen.n.biffwriter;

/**
 * The row or column axis of a pivot table: its fields, and the lines laid out from their items
 * (one line per shown item combination, plus subtotal and grand total lines).
 */
public class Axis extends AreaManager implements MergedRanges
{
    private final java.util.List<CellRangeRecord> lines = new java.util.ArrayList<CellRangeRecord>();

    Axis(SheetRecord sheet, int labelResource, short role)
    {
        super(sheet, labelResource, role);
    }

    /** An axis is active while it has fields and lines. */
    public boolean isActive()
    {
        return getRowCount() > 0 && !lines.isEmpty();
    }

    /** The innermost level, whose items decide what a line shows. */
    public int getPosition()
    {
        return getRowCount() - 1;
    }

    public AxisEntry getEntry(int index)
    {
        return new AxisEntry(this, getLine(index));
    }

    /** Labels of the axis share one column when the table is compact. */
    public boolean isCompact()
    {
        return getSheet().isCompact();
    }

    /** Number of fields on the axis. */
    public int getFieldCount()
    {
        return getRowCount();
    }

    /** Number of lines laid out on the axis. */
    public int getItemCount()
    {
        return getLineCount();
    }

    public int getLineCount()
    {
        return lines.size();
    }

    public CellRangeRecord getLine(int index)
    {
        return lines.get(index);
    }

    /** The line at index as the border calculation reads it. */
    public RowInfo getRowInfo(int index)
    {
        CellRangeRecord line = getLine(index);
        boolean collapsed = false;
        for (int l = 0; l < line.getItemCount(); l++)
        {
            if (line.getItem(l) instanceof PivotItem && ((PivotItem) line.getItem(l)).isDetailHidden())
            {
                collapsed = true;
            }
        }
        return new RowInfo(line, getSheet().isMergeLabels(), collapsed);
    }

    public void addLine(CellRangeRecord line)
    {
        lines.add(line);
    }

    public void clearLines()
    {
        lines.clear();
    }

    public boolean containsDataField()
    {
        for (int i = 0; i < getRowCount(); i++)
        {
            if (rowAt(i).isDataField())
            {
                return true;
            }
        }
        return false;
    }

    public boolean isExcluded(CellRangeRecord line)
    {
        return line.isBlank();
    }
}
