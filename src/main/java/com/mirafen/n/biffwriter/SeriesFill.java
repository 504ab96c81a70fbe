package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellSink;
import com.mirafen.core.CellValue;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;

/**
 * Groups the values of a pivot cache field into a series of group items: the calc context is the
 * grouped field (it holds the group items and, per source row, the item the row falls in), the
 * other context is the field it is grouped from. Subclasses decide the groups (by date period)
 * and map values to them (lookupCell).
 */
public abstract class SeriesFill extends ReferenceObject
{
    private final Cell calc;
    private final Cell other;
    private final int stepUnit;
    private double step;
    private boolean ascending = true;
    private boolean descending = true;
    private double minValue;
    private double maxValue;
    private int steps;
    private int updates;
    private boolean pending;
    private Cell nextCalc;
    private Cell attached;
    private final java.util.List<SeriesItem> rows = new java.util.ArrayList<SeriesItem>();

    protected SeriesFill(Cell calc, Cell other, int stepUnit, int step)
    {
        this.calc = calc;
        this.other = other;
        this.stepUnit = stepUnit;
        this.step = step > 0 ? step : 1;
    }

    /** The grouped field. */
    protected final Cell calcContext()
    {
        return calc;
    }

    /** The field the groups are made from, or null. */
    protected final Cell otherContext()
    {
        return other;
    }

    protected final Cell getRoot()
    {
        return calc;
    }

    /** The group item a value falls in. */
    protected abstract SeriesItem lookupCell(CellValue value, CellContext context);

    /** Lowest and highest value of the source range (serial numbers for dates). */
    public abstract double getSourceMin();

    public abstract double getSourceMax();

    /** Sets where the groups start and end. */
    public abstract void setMinValue(double min);

    public abstract void setMaxValue(double max);

    /** Rebuilds the groups when they were left out of date. */
    protected abstract void refreshIfNeeded();

    /** Builds the groups and maps every source row to its group. */
    protected abstract void refillSeries();

    /** Ungroups: the grouped field gives its rows back. */
    protected abstract void releaseSeries();

    @Override
    protected void copyBase(CellSink source, EvalContext context)
    {
        SeriesFill fill = (SeriesFill) source;
        step = fill.step;
        ascending = fill.ascending;
        descending = fill.descending;
        minValue = fill.minValue;
        maxValue = fill.maxValue;
        super.copyBase(source, context);
    }

    /** The group item at index (0 the "before start" item, the last the "after end" one). */
    protected SeriesItem groupAt(int index)
    {
        return index >= 0 && index < calc.getGroupItemCount() ? (SeriesItem) calc.getGroupItem(index) : null;
    }

    /** The number format the group labels are made with: the book's general format (0). */
    protected com.mirafen.core.Criteria createCriteria(com.mirafen.sheet.Workbook book)
    {
        return book.getCriteria(0);
    }

    /** Moves where the groups start (end) to the value given; see setMinValue. */
    public void setSourceStart(double start) { setMinValue(start); }
    public void setSourceEnd(double end) { setMaxValue(end); }

    public double getStep() { return step; }
    public void setStepValue(double step) { this.step = step; }
    public int getStepUnit() { return stepUnit; }
    public boolean isAscending() { return ascending; }
    public void setAscending(boolean ascending) { this.ascending = ascending; }
    public boolean isDescending() { return descending; }
    public void setDescending(boolean descending) { this.descending = descending; }
    protected double getMinValue() { return minValue; }
    protected double getMaxValue() { return maxValue; }

    /** Number of groups (steps) of the series, or the unit before any were reserved. */
    public int getSeriesCount()
    {
        return steps > 0 ? steps : stepUnit;
    }

    protected void reserveSteps(int count)
    {
        steps = count;
    }

    /** Forgets the groups; they are rebuilt by the next refill. */
    protected void clearSeries()
    {
        steps = 0;
        rows.clear();
    }

    /** Grouping runs forward when the grouped field is the one the rows come from. */
    protected boolean isForward()
    {
        return other == null;
    }

    /** An update in progress defers the mapping of rows until the last one ends. */
    protected void beginUpdate()
    {
        updates++;
        pending = true;
    }

    protected void endUpdate()
    {
        if (updates > 0)
        {
            updates--;
        }
        if (updates == 0 && pending)
        {
            flushPending();
        }
    }

    /** Maps the rows again if a change is pending. */
    protected void flushPending()
    {
        if (pending && updates == 0)
        {
            pending = false;
            refreshIfNeeded();
        }
    }

    /** The range of source values grouped, or null for the whole field. */
    protected Cell getSourceRange()
    {
        return attached;
    }

    /** Chains the grouped field after the given field, which then feeds its values. */
    protected void attachCalc(Cell source)
    {
        attached = source;
    }

    /** The field whose values this series groups from now on. */
    public void setSource(Cell source)
    {
        attachCalc(source);
    }

    public Cell getNextCalc()
    {
        return nextCalc;
    }

    public void setNextCalc(Cell next)
    {
        nextCalc = next;
    }

    /** The field this series is chained after. */
    public Cell getParentCalc()
    {
        return attached != null ? attached : other;
    }

    /** Makes room for the group of every source row. */
    protected void reserveRows(int count)
    {
        rows.clear();
        for (int i = 0; i < count; i++)
        {
            rows.add(null);
        }
    }

    /** The source value of a row: from the field grouped, or the grouped field itself. */
    protected SeriesItem getCell(int row)
    {
        Cell source = other != null ? other : calc;
        Value value = source.getValueAt(row);
        return value != null ? value : new StubSink();
    }

    /** Records the group item of a row. */
    protected void putCell(int row, SeriesItem item)
    {
        while (rows.size() <= row)
        {
            rows.add(null);
        }
        rows.set(row, item);
    }

    /** The group item recorded for a row, or null. */
    public SeriesItem getGroupOf(int row)
    {
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }
}
