package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellFormat;
import com.mirafen.sheet.RangeBase;

/**
 * A field area of a pivot table (rows, columns, page or data): the fields placed in it, in
 * order, and its role, which is also its style id.
 */
class AreaManager extends RowManager
{
    private final short role;

    AreaManager(SheetRecord sheet, int labelResource, short role)
    {
        super(sheet, labelResource);
        this.role = role;
    }

    @Override
    protected RangeSnapshot snapshotAt(int rowOrColumn)
    {
        return newSnapshot(getSelection(), false, rowOrColumn, 0, rowOrColumn, false);
    }

    @Override
    protected int rowCount()
    {
        return getRowCount();
    }

    /**
     * Adds to the view a selection of every field of the area whose header cell lies in the
     * range.
     */
    @Override
    protected void drawCells(PivotTable view, RangeBase markupRange)
    {
        for (int i = 0; i < getRowCount(); i++)
        {
            if (markupRange.containsPoint(getSelection().getLeft(), getSelection().getTop() + i))
            {
                view.addItem(Selection.createWithTarget(getSheet(), rowAt(i)));
            }
        }
    }

    /** The field at the index, with the given flags set, as a new member of the area. */
    @Override
    protected AbstractPivotItem createRow(int fieldIndex, int mask)
    {
        PivotField field = getSheet().getField(fieldIndex);
        field.setFlags(mask);
        return field;
    }

    @Override
    protected short getStyleId()
    {
        return role;
    }

    @Override
    protected void refresh()
    {
        for (int i = 0; i < getRowCount(); i++)
        {
            rowAt(i).refresh();
        }
    }

    /** Labels of the area merge when the table merges item labels. */
    @Override
    protected boolean canMerge(int minimumRow, int minimumColumn, int maximumRow, int maximumColumn)
    {
        return getSheet().isMergeLabels() && (maximumRow > minimumRow || maximumColumn > minimumColumn);
    }

    @Override
    protected boolean applyCellStyle(int minimumRow, int minimumColumn, CellFormat plainStyle)
    {
        applyStyle(minimumColumn, minimumRow);
        return true;
    }
}
