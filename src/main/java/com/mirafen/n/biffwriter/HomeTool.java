package com.mirafen.n.biffwriter;

/**
 * Moves the active field to the first place of its area.
 */
class HomeTool extends FieldTool
{
    HomeTool(DateFillContext context)
    {
        super(context, (short) 0);
    }

    @Override
    protected RowManager targetArea(SheetRecord table, AbstractPivotItem field)
    {
        return field.getParentItem();
    }

    @Override
    protected int targetPosition(SheetRecord table, AbstractPivotItem field, RowManager area)
    {
        return area.indexOfRow(field) > 0 ? 0 : -1;
    }
}
