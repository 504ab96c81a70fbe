package com.mirafen.n.biffwriter;

/**
 * Moves the active field one place up (position 1) or down (position 2) in its area.
 */
class ModeAccumulator extends FieldTool
{
    ModeAccumulator(DateFillContext context, short position)
    {
        super(context, position);
    }

    @Override
    protected RowManager targetArea(SheetRecord table, AbstractPivotItem field)
    {
        return field.getParentItem();
    }

    @Override
    protected int targetPosition(SheetRecord table, AbstractPivotItem field, RowManager area)
    {
        int index = area.indexOfRow(field);
        if (index < 0)
        {
            return -1;
        }
        // moveRow takes the place before which the field goes, counted before it is removed
        int target = getPosition() == 1 ? index - 1 : index + 2;
        return target >= 0 && target <= area.getRowCount() ? target : -1;
    }
}
