package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellPosition;
import com.mirafen.sheet.SheetView;
import com.mirafen.tool.Tool;
import com.mirafen.ui2.ModelEvent;

/**
 * A keyboard task of a pivot table's field layout: it looks for its target from the location
 * the pointer is on (advance) and then acts on it (apply).
 */
abstract class BaseTask extends Tool
{
    /** Where the pointer is: the cell, and the row as a fraction (0.5 the middle of the row). */
    static class Location
    {
        private int row;
        private int column;
        private double rowPosition;

        int getRow() { return row; }
        int getColumn() { return column; }
        double getRowPosition() { return rowPosition; }

        void set(int row, int column, double rowPosition)
        {
            this.row = row;
            this.column = column;
            this.rowPosition = rowPosition;
        }
    }

    protected final Location location = new Location();
    private final DateFillContext context;

    BaseTask(DateFillContext context, short kind, ModelEvent.EventSource source)
    {
        super(context, kind, false, source);
        this.context = context;
    }

    /** Looks for the task's target at the location; true when found. */
    public abstract boolean advance();

    /** Moves the location to the cell at the given fractional row. */
    public void moveTo(int row, int column, double rowPosition)
    {
        location.set(row, column, rowPosition);
    }

    /** A task runs only while its tool is active. */
    protected boolean isEnabled()
    {
        return isActive();
    }

    /** 1 when the task acts on the whole selection. */
    protected int getMode()
    {
        return getSelectionType();
    }

    protected SheetView getView()
    {
        return context.getSheetView();
    }

    /** Acts on the target found by advance, then commits the tool. */
    public boolean apply()
    {
        return commit();
    }

    @Override
    public boolean isSelectable()
    {
        return isEnabled() && advance();
    }
}
