/*
 * Keyboard tool that removes the active field from its area: its null target area makes the base
 * commit detach the field, and it is selectable only while the field has a parent area.
 */
package com.mirafen.n.biffwriter;

/**
 * Takes the active field out of its area.
 */
class EscapeTool extends FieldTool
{
    EscapeTool(DateFillContext context)
    {
        super(context, (short) 0);
    }

    @Override
    protected RowManager targetArea(SheetRecord table, AbstractPivotItem field)
    {
        return null;
    }

    @Override
    protected int targetPosition(SheetRecord table, AbstractPivotItem field, RowManager area)
    {
        return -1;
    }
}
