/*
 * Keeps a list of changed cell ranges, three whole-category change flags (content, layout and
 * format) and a list of cells, and lets subclasses hook in around edits. Most mutators call
 * prepare first, then edit the state, then report the edit through onChange with an op code and a
 * range index, and finally call afterChange. Readers such as getCount and getItem also call
 * prepare, so a subclass can settle pending work before anything is read. Adding a range clears
 * the three flags, and raising a flag through the setters clears the ranges, so each way of
 * describing a change replaces the other. startUpdate and endUpdate lock and unlock the shared
 * context and must be paired.
 */
package com.mirafen.sheet;

import com.mirafen.core.CellContext;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.RecordMarker;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

public abstract class ChangeTrackingSheet extends ReferenceObject implements
        ItemSource {
    /**
     * These are the op codes handed to onChange: OP_RESET comes with index -1, OP_APPEND with the
     * index of the first range added, and OP_UPDATE with the index edited in place.
     */
    final int OP_RESET = 0;
    final int OP_UPDATE = 1;
    final int OP_APPEND = 2;
    final int OP_TRIM = 3;
    /**
     * Ranges are kept in the order they were recorded; each record call appends one, so the newest
     * is at changes.size() - 1.
     */
    private final CellRange.CellRangeArray changes = new CellRange.CellRangeArray();
    private boolean formatChanged = false;
    private boolean layoutChanged = false;
    private boolean contentChanged = false;
    private final CellContext context;
    /**
     * The most recently registered cells come first, and registerCell keeps each cell at most
     * once, compared by identity.
     */
    private final Cell.CellList cellList = new Cell.CellList();

    protected ChangeTrackingSheet(CellContext context) {
        this.context = context;
    }

    /**
     * Copy constructor for a merge: the source's context is mapped through mergeContext.
     */
    protected ChangeTrackingSheet(ChangeTrackingSheet source,
            EvalContext mergeContext) {
        super(source, mergeContext);
        context = (CellContext) source.context.resolve(mergeContext);
    }

    public CellContext getContext() {
        return context;
    }

    public void startUpdate() {
        context.lockCurrent();
    }

    public void endUpdate() {
        context.unlockCurrent();
    }

    @Override
    protected void copyBase(CellSink other, EvalContext mergeContext) {
        ChangeTrackingSheet source = (ChangeTrackingSheet) other;
        // Ranges and flags are taken from the source before the base copy, and the cell list after
        // it.
        changes.copy(source.changes, mergeContext);
        this.formatChanged = source.formatChanged;
        this.layoutChanged = source.layoutChanged;
        this.contentChanged = source.contentChanged;

        super.copyBase(other, mergeContext);

        cellList.copyFrom(source.cellList, mergeContext);
    }

    /**
     * This hook is empty here; a subclass can override it to follow single edits by op code and
     * range index.
     */
    void onChange(int opCode, int index) {
    }

    /**
     * Called first by the record, set and clear methods and by the readers; Spreadsheet uses it to
     * commit a deferred expression.
     */
    protected abstract void prepare();

    /**
     * Called last by the mutators, after onChange, once the state is consistent again.
     */
    protected abstract void afterChange();

    /**
     * Clears the change flags and appends a new empty range to the changes.
     */
    public CellRange newChangeBatch() {
        // Starting a new batch of explicit ranges means the whole-category flags no longer apply.
        this.contentChanged = false;
        this.layoutChanged = false;
        formatChanged = false;
        CellRange range = new CellRange();
        changes.add((Object) range);
        return range;
    }

    private boolean moveToFront(Cell cell) {
        // Searches from the end, comparing by identity; on a hit, shift makes room and the cell is
        // placed at index 0.
        for (int i = cellList.size(); i-- > 0;) {
            if (cellList.cellAt(i) == cell) {
                cellList.shift(0, 1, i);
                cellList.setAt(0, cell);
                return true;
            }
        }
        return false;
    }

    public void recordPoint(int row, int col) {
        prepare();
        CellRange r = newChangeBatch();
        r.setCorner(row, col);
        // The new range is the last one, so its index is size - 1.
        onChange(OP_APPEND, changes.size() - 1);
        afterChange();
    }

    public void recordRange(int top, int left, int bottom, int right) {
        prepare();
        CellRange r = newChangeBatch();
        r.setEdges(top, left, bottom, right);
        onChange(OP_APPEND, changes.size() - 1);
        afterChange();
    }

    public void recordChanges(CellRange.CellRangeArray src) {
        prepare();
        // One range is appended per source range, and onChange is told once, with the index of the
        // first; with an empty src it still fires, with an index equal to the count.
        int startIndex = changes.size();
        for (int i = 0, n = src.size(); i < n; i++) {
            CellRange range = newChangeBatch();
            range.assign(src.rangeAt(i));
        }
        onChange(OP_APPEND, startIndex);
        afterChange();
    }

    /**
     * This method registers an additional cell.
     * 
     * @param cell
     *            the cell to add.
     */
    public void addCell(Cell cell) {
        prepare();
        registerCell(cell);
        afterChange();
    }

    public void registerCell(Cell cell) {
        // A cell that is already known is moved to the front instead of being added twice.
        if (!moveToFront(cell)) {
            cellList.insertAt(cell, 0);
        }
    }

    public void recordPosition(CellPosition pos) {
        prepare();
        CellRange r = newChangeBatch();
        r.setCell((CellCoord) pos);
        onChange(OP_APPEND, changes.size() - 1);
        afterChange();
    }

    public void recordSpan(CellPosition corner1, CellPosition corner2) {
        prepare();
        CellRange r = newChangeBatch();
        r.setCorners(corner1, corner2);
        onChange(OP_APPEND, changes.size() - 1);
        afterChange();
    }

    public void recordArea(RangeBase range) {
        prepare();
        CellRange r =newChangeBatch();
        r.assignFrom(range);
        onChange(OP_APPEND, changes.size() - 1);
        afterChange();

    }

    public TextBuffer render(NumberFormatSpec settings) {
        return this.render(settings, false, false, null);
    }

    public TextBuffer render(NumberFormatSpec settings, boolean colHdr,
            boolean rowHdr, String name) {
        // prepare runs first so the rendered ranges include any pending work; FormulaRenderer
        // writes every range with the given header options and name.
        prepare();
        TextBuffer buffer = new TextBuffer();
        FormulaRenderer.write(changes, buffer, colHdr,
                rowHdr, null, settings, name);
        return buffer;
    }

    public TextBuffer renderWithName(NumberFormatSpec settings, String name) {
        return render(settings, false, false, name);
    }

    @Override
    public void clear() {
        prepare();
        // Unlike clearChanges, this also empties the cell list and the flags.
        resetState();
        onChange(OP_RESET, -1);
        afterChange();
    }

    /**
     * Resets without calling prepare, onChange or afterChange, so subclasses are not notified;
     * clear wraps it with those calls.
     */
    public void resetState() {
        cellList.clear();
        changes.clear();
        contentChanged = false;
        layoutChanged = false;
        formatChanged = false;
    }

    public void clearChanges() {
        prepare();
        // Only the ranges are removed; cells and flags are kept.
        changes.clear();
        onChange(OP_RESET, -1);
        afterChange();
    }

    protected void recordChange(int top, int left, int bottom, int right,
            RecordMarker marker) {
        // Records a range like recordRange does, but without calling prepare first.
        CellRange range = newChangeBatch();
        range.setEdges(top, left, bottom, right);
        onChange(OP_APPEND, changes.size() - 1);
        afterChange();
    }

    protected void resetChanges(RecordMarker marker) {
        changes.clear();
        onChange(OP_RESET, -1);
        afterChange();
    }

    /**
     * Reads and clears the flags in one step, so a second call returns false until a flag is
     * raised again; the ranges are left alone.
     */
    public boolean consumeChanged() {
        prepare();
        boolean changed = formatChanged | layoutChanged | contentChanged;
        contentChanged = false;
        layoutChanged = false;
        formatChanged = false;
        afterChange();
        return changed;
    }

    public void clearCells() {
        prepare();
        cellList.clear();
        afterChange();
    }

    @Override
    public RangeBase getItem(int index) {
        prepare();
        return changes.rangeAt(index);
    }

    public void copyRangeTo(int index, CellRange dst) {
        prepare();
        dst.assign(changes.rangeAt(index));
    }

    public void setArea(int index, RangeBase area) {
        prepare();
        // An index equal to the count appends a new range, so setArea(getCount(), a) behaves like
        // recordArea(a); a smaller index overwrites that range in place and reports OP_UPDATE.
        if (index == getCount()) {
            CellRange range = newChangeBatch();
            range.assignFrom(area);
            onChange(OP_APPEND, index);
        } else {
            changes.rangeAt(index).assignFrom(area);
            onChange(OP_UPDATE, index);
        }
        afterChange();
    }

    public void setCellBounds(int index, CellCoord coord) {
        prepare();
        if (index == getCount()) {
            CellRange r = newChangeBatch();
            r.setEdges(coord.getRow(), coord.getColumn(), coord.getRow(),
                    coord.getColumn());
            onChange(OP_APPEND, index);
        } else {
            CellRange p = changes.rangeAt(index);
            p.setEdges(coord.getRow(), coord.getColumn(), coord.getRow(),
                    coord.getColumn());
            onChange(OP_UPDATE, index);
        }
        afterChange();
    }

    public void setCellRect(int index, int top, int left, int bottom, int right) {
        prepare();
        if (index == getCount()) {
            CellRange r = newChangeBatch();
            r.setEdges(top, left, bottom, right);
            onChange(OP_APPEND, index);
        } else {
            CellRange p = changes.rangeAt(index);
            p.setEdges(top, left, bottom, right);
            onChange(OP_UPDATE, index);
        }
        afterChange();
    }

    public void setChangeFlags(boolean newContentChanged,
            boolean newLayoutChanged, boolean newFormatChanged) {
        prepare();
        // Nothing happens, not even afterChange, when all three flags already have the requested
        // values.
        if (this.contentChanged != newContentChanged
                || this.layoutChanged != newLayoutChanged
                || this.formatChanged != newFormatChanged) {
            // Raising any flag drops the explicit ranges, while lowering all three leaves them;
            // for example, going from (false, false, false) to (true, false, false) clears the
            // ranges and then sets content.
            if (newContentChanged || newLayoutChanged || newFormatChanged) {
                clearChanges();
            }
            this.contentChanged = newContentChanged;
            this.layoutChanged = newLayoutChanged;
            this.formatChanged = newFormatChanged;
            afterChange();
        }
    }

    public void setLayoutChanged(boolean b) {
        prepare();
        // A true value replaces the ranges with the flag; false only lowers the flag.
        if (b) {
            clearChanges();
        }
        this.layoutChanged = b;
        afterChange();
    }

    public void setContentChanged(boolean b) {
        prepare();
        if (b) {
            clearChanges();
        }
        this.contentChanged = b;
        afterChange();
    }

    public void setFormatChanged(boolean b) {
        prepare();
        if (b) {
            clearChanges();
        }
        this.formatChanged = b;
        afterChange();
    }

    public boolean hasAnyChange() {
        return formatChanged | layoutChanged | contentChanged;
    }

    public boolean isFormatChanged() {
        return formatChanged;
    }

    public boolean isLayoutChanged() {
        return layoutChanged;
    }

    public boolean isContentChanged() {
        return contentChanged;
    }

    public CellRange.CellRangeArray getChanges() {
        prepare();
        return changes;
    }

    public Cell[] getCells() {
        // The result is a new array sized to the current count, filled from the front of the
        // list's backing array.
        Cell[] all = new Cell[getCellCount()];
        System.arraycopy(cellList.getArray(), 0, all, 0, all.length);
        return all;
    }

    public Cell getCell(int index) {
        prepare();
        return cellList.cellAt(index);
    }

    public int getCellCount() {
        prepare();
        return cellList.size();
    }

    public void setRange(RangeBase rng) {
        prepare();
        // Leaves exactly one range, which is reported as a reset rather than an append.
        changes.clear();
        CellRange range = newChangeBatch();
        range.assignFrom(rng);
        onChange(OP_RESET, -1);
        afterChange();
    }

    @Override
    public int getCount() {
        prepare();
        return changes.size();
    }

    /** The number of ranges, as getCount. */
    public int size() {
        return getCount();
    }

    /** The i-th range, as getItem. */
    public RangeBase getRange(int index) {
        return getItem(index);
    }
}
