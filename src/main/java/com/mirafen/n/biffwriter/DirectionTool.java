package com.mirafen.n.biffwriter;

/**
 * Moves the active field to the end of another area: position 1 the rows, 2 the columns, 3 the
 * page area.
 */
class DirectionTool extends FieldTool
{
    DirectionTool(DateFillContext context, short position)
    {
        super(context, position);
    }

    @Override
    protected RowManager targetArea(SheetRecord table, AbstractPivotItem field)
    {
        switch (getPosition())
        {
            case 1: return table.getRowAxis();
            case 2: return table.getColumnAxis();
            default: return table.getPageAxis();
        }
    }

    @Override
    protected int targetPosition(SheetRecord table, AbstractPivotItem field, RowManager area)
    {
        return field.getParentItem() == area ? -1 : area.getRowCount();
    }
}
