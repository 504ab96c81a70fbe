/*
 * Abstract base for one area of a pivot-style sheet record. It keeps an ordered list of pivot
 * items along with selection and anchor ranges and a renderer of per-cell style areas. Subclasses
 * supply the snapshots, drawing, style id and merge rules, while this class adds, moves and
 * removes items between managers. Every completed move invalidates the owning sheet record.
 * Selection, anchor and styles are transient view state that resetRanges restores and copies leave
 * out; only the item list is copied.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.CellErrorTypes;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellFormat;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.HitTester;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.Workbook;

public abstract class RowManager
    extends ReferenceObject
{
    /**
     * A fixed record of a cell range plus layout flags. It cannot be copied, because both
     * newInstance and copy throw UnsupportedOperationException.
     */
    protected static class RangeSnapshot
        extends Composite
    {
        private final CellRange range = new CellRange();
        private final boolean wrap;
        private final int rowStart;
        private final int colStart;
        private final int rowEnd;
        private final boolean fixed;

        @Override
        public final Copyable newInstance(EvalContext copyinfo)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public final void copy(CellSink source, EvalContext copyinfo)
        {
            throw new UnsupportedOperationException();
        }

        protected CellRange getRange()
        {
            return range;
        }

        protected boolean isWrap()
        {
            return wrap;
        }

        protected boolean isFixed()
        {
            return fixed;
        }

        protected int getColStart()
        {
            return colStart;
        }

        protected int getRowEnd()
        {
            return rowEnd;
        }

        RangeSnapshot(boolean wrap, int rowStart, int colStart, int rowEnd,
            boolean fixed)
        {
            this.wrap = wrap;
            this.rowStart = rowStart;
            this.colStart = colStart;
            this.rowEnd = rowEnd;
            this.fixed = fixed;
        }

        /**
         * setEdges takes its bounds as first row, first column, last row, last column.
         */
        RangeSnapshot(int aCurrentRow, int aCurrentCol, int maxRowOccupied,
            int maxColOccupied, boolean wrap, int rowStart, int colStart,
            int rowEnd, boolean fixed)
        {
            this(wrap, rowStart, colStart, rowEnd, fixed);
            range.setEdges(
                aCurrentRow, aCurrentCol, maxRowOccupied, maxColOccupied);
        }

        RangeSnapshot(CellRange rangeToStore, boolean wrap, int rowStart,
            int colStart, int rowEnd, boolean fixed)
        {
            this(wrap, rowStart, colStart, rowEnd, fixed);
            range.assign(rangeToStore);
        }
    }

    /**
     * Scratch buffer, cleared each time it is fetched.
     */
    private final transient TextBuffer scratchRange = new TextBuffer();

    /**
     * Label range buffer.
     */
    private final transient TextBuffer labelRange;

    /**
     * Current selection range
     */
    private final transient CellRange selection =
        new CellRange(
            -1, -1, -1, -1);

    /**
     * Current anchor range
     */
    private final transient CellRange anchor =
        new CellRange(
            -1, -1, -1, -1);

    /**
     * Style areas over the sheet's cells: applyStyle adds to them and resetRanges resets them.
     */
    private final transient FormulaRenderer styles;

    private final SheetRecord sheet;

    /**
     * Items in display order; positions in this list are the view indexes used by rowAt,
     * removeRowAt and moveRow.
     */
    private final AbstractPivotItem.ItemList rows = new AbstractPivotItem.ItemList();

    RowManager(SheetRecord sheet, int labelResource)
    {
        this.sheet = sheet;

        // The label text is looked up by resource id in the sheet's locale.
        String name = PivotMessages.getInstance(sheet.getLocale()).getString(labelResource);

        labelRange = new TextBuffer(name);

        styles = new FormulaRenderer(this.sheet.getCells());
    }

    @Override
    protected void copyBase(CellSink source, EvalContext copyinfo)
    {
        RowManager other = (RowManager)source;
        // Only the item list is carried over; selection, anchor and styles are transient and keep
        // their fresh values.
        super.copyBase(source, copyinfo);

        rows.copyFrom(other.rows, copyinfo);
    }

    protected void resetRanges()
        throws CellErrorTypes, CellException
    {
        // Edges of -1 mark an empty range, which is the same state the fields start in.
        selection.setEdges(-1, -1, -1, -1);
        anchor.setEdges(-1, -1, -1, -1);

        styles.reset();
    }

    protected abstract RowManager.RangeSnapshot snapshotAt(int rowOrColumn);

    protected abstract int rowCount();

    protected RangeSnapshot newSnapshot(CellRange rangeToStore,
        boolean wrap, int rowStart, int colStart, int rowEnd, boolean fixed)
    {
        return new RangeSnapshot(rangeToStore, wrap, rowStart,
            colStart, rowEnd, fixed);
    }

    protected RangeSnapshot newSnapshot(int startRow, int startCol,
        int endRow, int endCol, boolean wrap, int rowStart,
        int colStart, int rowEnd, boolean fixed)
    {
        return new RangeSnapshot(
            startRow, startCol, endRow, endCol, wrap, rowStart,
            colStart, rowEnd, fixed);
    }

    protected abstract void drawCells(PivotTable view, RangeBase markupRange);

    protected final SheetRecord getSheet()
    {
        return sheet;
    }

    protected Workbook getBook()
    {
        return sheet.getBook();
    }

    protected Cell getCells()
    {
        return sheet.getCells();
    }

    /**
     * Returns the label range buffer.
     *
     * @return the label range buffer.
     */
    protected final TextBuffer getLabelRange()
    {
        return labelRange;
    }

    protected final TextBuffer getScratchRange()
    {
        // The same buffer is handed out on every call, so a caller must finish with it before the
        // next call empties it.
        scratchRange.clear();
        return scratchRange;
    }

    protected void removeRowAt(int viewIndex)
    {
        rows.removeAt(viewIndex);
    }

    protected int getRowIndex()
    {
        return rows.indexOf(getSheet().getActiveItem());
    }

    protected AbstractPivotItem rowAt(int viewIndex)
    {
        // An index at or past the end gives null rather than an error; a negative index is passed
        // on to the list.
        if (viewIndex >= rows.size())
        {
            return null;
        }

        return rows.pivotItemAt(viewIndex);
    }

    protected abstract AbstractPivotItem createRow(int fieldIndex, int mask);

    protected void addRow(AbstractPivotItem row)
        throws CellErrorTypes, DateFillErrors, CellException
    {
        rows.add((Object)row);
    }

    protected void moveRow(RowManager attemptedSupervisor,
        AbstractPivotItem row, int attemptedPosition, boolean forceRefresh)
        throws CellErrorTypes, DateFillErrors, CellException
    {
        // Out-of-range positions mean append: with three items, both -1 and 7 become 3.
        if ((attemptedPosition > rows.size()) ||
            (attemptedPosition < 0))
        {
            attemptedPosition = rows.size();
        }

        RowManager existingSupervisor = row.getParentItem();
        SheetRecord table = getSheet();

        // A field's own item may not be moved. The check walks the field list and throws
        // FormatErrors before anything changes.
        if (table.getFieldSet().getCount() > 0)
        {
            int fieldIndex = 0;

            while (fieldIndex < table.getFieldList().getCount())
            {
                AbstractPivotItem fieldItem =
                    table.getFieldList().getField(fieldIndex).getItem();

                if (row == fieldItem)
                {
                    throw new FormatErrors(FormatErrors.UNSUPPORTED_OPERATION);
                }

                fieldIndex++;
            }
        }

        // The first branch takes a row in from another manager. The second reorders within this
        // manager, and is used when the target is this manager, or when no target is given and the
        // row already belongs here.
        if ((!(attemptedSupervisor == this) &&
            !((attemptedSupervisor == null) && (existingSupervisor == this))))
        {
            if (attemptedSupervisor != null)
            {
                // The row is taken out of the target manager without a refresh and is then
                // inserted here.
                attemptedSupervisor.removeRow(row, false);
            }
            else if ((existingSupervisor != null) && !supportsSplit())
            {
                // With no target given, the row leaves its current manager unless this manager
                // supports split.
                existingSupervisor.removeRow(row, false);
            }

            rows.insert(row, attemptedPosition);
        }
        else
        {
            int oldIndex = indexOfRow(row);

            // Removing the row first shifts later items down by one, so a target past the old
            // index is lowered: moving index 1 to position 4 leaves it at index 3.
            if (attemptedPosition > oldIndex)
            {
                --attemptedPosition;
            }

            if (oldIndex != attemptedPosition)
            {
                rows.remove(row);
                rows.insert(row, attemptedPosition);
            }
        }

        if (forceRefresh)
        {
            // With forceRefresh set, the moved item reloads its data; the sheet record is
            // invalidated either way.
            row.refreshData();
        }

        table.invalidate();
    }

    protected final void moveRow(RowManager child, AbstractPivotItem row,
        int force)
        throws CellErrorTypes, DateFillErrors, CellException
    {
        // The int argument is the target position, and this form always refreshes the row.
        moveRow(child, row, force, true);
    }

    protected void removeRow(AbstractPivotItem currentPosition,
        boolean forceRefresh)
        throws CellErrorTypes, CellException
    {
        rows.remove(currentPosition);
        // Removing a row also clears its filter.
        currentPosition.clearFilter();

        if (forceRefresh)
        {
            currentPosition.refreshData();
        }
    }

    protected final void removeRow(AbstractPivotItem currentPosition)
        throws CellErrorTypes, CellException
    {
        removeRow(currentPosition, true);
    }

    protected void clearRows()
        throws CellErrorTypes, CellException
    {
        int currPos = getRowCount();

        // Walks from the end so that each removal leaves the indexes still to visit unchanged;
        // each removal refreshes its item.
        while (--currPos >= 0)
        {
            removeRow(rows.pivotItemAt(currPos));
        }
    }

    protected int indexOfRow(AbstractPivotItem row)
    {
        return rows.indexOf(row);
    }

    protected void clearRowList()
    {
        rows.removeAll();
    }

    protected int getRowCount()
    {
        return rows.size();
    }

    protected boolean supportsSplit()
    {
        return false;
    }

    protected boolean isAllowed(PivotField prospectField, PivotItem candidate)
    {
        // Hidden items are allowed only when pinned; visible items are always allowed.
        return (!candidate.isHidden() || candidate.isPinned());
    }

    protected abstract short getStyleId();

    protected ResizeHandler findHandler(HitTester.Hit hit)
    {
        ResizeHandler handler = null;
        int i = getRowCount();

        // Scans from the last item down, so if several items share the hit's filter, the one
        // nearest the end gets the handler; the result is null when none matches.
        while (--i >= 0)
        {
            AbstractPivotItem row = rowAt(i);

            if (row.getFilter() == hit.target)
            {
                handler = new ResizeHandler(row.getAccessor(), hit);

                break;
            }
        }

        return handler;
    }

    protected abstract void refresh();

    protected CellRange getSelection()
    {
        return selection;
    }

    protected void setSelection(int minimumRow, int minimumColumn,
        int aMaximumRow, int aMaximumCol)
    {
        selection.setEdges(
            minimumRow, minimumColumn, aMaximumRow, aMaximumCol);
    }

    public CellRange getAnchor()
    {
        return anchor;
    }

    protected void setAnchor(int minimumRow, int minimumColumn,
        int aMaximumRow, int aMaximumCol)
    {
        anchor.setEdges(
            minimumRow, minimumColumn, aMaximumRow, aMaximumCol);
    }

    protected boolean isSelected(int viewIndex, int position)
    {
        return getSelection().containsPoint(viewIndex, position);
    }

    protected boolean isAnchored(int viewIndex, int position)
    {
        return getAnchor().containsPoint(viewIndex, position);
    }

    protected void applyStyle(int formatCode, int row)
    {
        // Defines a one-cell area with both corners at (row, formatCode) and adds it under the ADD
        // policy.
        styles.define(row, formatCode, row, formatCode, FormulaRenderer.Policy.ADD); // rows are left
    }

    protected FormulaRenderer getStyles()
    {
        return styles;
    }

    /**
     * Gets whether the range can be merged between rows and columns.
     */
    protected abstract boolean canMerge(int minimumRow, int minimumColumn,
        int maximumRow, int maximumColumn)
        throws DateFillErrors;

    protected abstract boolean applyCellStyle(int minimumRow,
        int minimumColumn, CellFormat plainStyle)
        throws CellErrorTypes, DateFillErrors, CellException;

    /**
     * The area's role: 1 rows, 2 columns, 4 page, 8 data, as its style id gives it.
     */
    public short getRole()
    {
        return getStyleId();
    }

    /** The kind of the area, which is its role. */
    public short getKind()
    {
        return getRole();
    }

    /** The header cells of the area. */
    public CellRange getHeader()
    {
        // The header is the anchor range object itself, so changes made through setAnchor show up
        // here.
        return getAnchor();
    }

    public int size()
    {
        return getRowCount();
    }

    public AbstractPivotItem getItem(int index)
    {
        // Same as rowAt: null for an index at or past the end.
        return rowAt(index);
    }

    public int indexOf(AbstractPivotItem item)
    {
        return indexOfRow(item);
    }

    public FormulaRenderer getRenderer()
    {
        return getStyles();
    }
}
