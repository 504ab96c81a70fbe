package com.mirafen.n.biffwriter;

import com.mirafen.sheet.RecordList;
import com.mirafen.tool.Tool;

/**
 * Base of the keyboard tools of a pivot table's field layout: they act on the active field of
 * the last pivot table of the view, and are selectable while that field can be moved as they
 * move it.
 */
abstract class FieldTool extends Tool
{
    private final DateFillContext context;
    private final short position;

    FieldTool(DateFillContext context, short position)
    {
        super(context, position, false);
        this.context = context;
        this.position = position;
    }

    protected final short getPosition()
    {
        return position;
    }

    /** The pivot table the view shows last, or null. */
    protected SheetRecord getTable()
    {
        RecordList tables = context.getSheetView().getCells();
        return tables != null && tables.size() > 0 ? tables.getSheetAt(tables.size() - 1) : null;
    }

    /** The active field of that table, or null. */
    protected AbstractPivotItem getField()
    {
        SheetRecord table = getTable();
        return table != null ? table.getActiveItem() : null;
    }

    /** The area the field goes to (null to take it out) and its position there, or -1 for none. */
    protected abstract RowManager targetArea(SheetRecord table, AbstractPivotItem field);

    protected abstract int targetPosition(SheetRecord table, AbstractPivotItem field, RowManager area);

    @Override
    public boolean isSelectable()
    {
        AbstractPivotItem field = getField();
        if (field == null)
        {
            return false;
        }
        SheetRecord table = getTable();
        RowManager area = targetArea(table, field);
        return area == null ? field.getParentItem() != null : targetPosition(table, field, area) >= 0;
    }

    /** Moves the field, then lays the table out again. */
    @Override
    public boolean commit()
    {
        AbstractPivotItem field = getField();
        if (field == null)
        {
            return false;
        }
        SheetRecord table = getTable();
        RowManager area = targetArea(table, field);
        try
        {
            if (area == null)
            {
                if (field.getParentItem() != null)
                {
                    field.getParentItem().removeRow(field);
                    field.setParentItem(null);
                }
            }
            else
            {
                int index = targetPosition(table, field, area);
                if (index < 0)
                {
                    return false;
                }
                area.moveRow(field.getParentItem(), field, index);
                field.setParentItem(area);
            }
        }
        catch (Exception e)
        {
            return false;
        }
        table.refresh();
        return true;
    }
}
