package com.mirafen.n.biffwriter;

/**
 * Puts the active field at the end of the area with the role given by the position: 1 rows,
 * 2 columns, 3 page, 4 data.
 */
class FillTool extends FieldTool
{
    FillTool(DateFillContext context, short position)
    {
        super(context, position);
    }

    @Override
    protected RowManager targetArea(SheetRecord table, AbstractPivotItem field)
    {
        short role = getPosition() == 3 ? SheetRecord.PAGE : getPosition() == 4 ? SheetRecord.DATA : getPosition();
        return table.getRegion(role);
    }

    @Override
    protected int targetPosition(SheetRecord table, AbstractPivotItem field, RowManager area)
    {
        return field.getParentItem() == area ? -1 : area.getRowCount();
    }
}
