/*
 * Drag tracker for a fill handle on one region of a sheet record, the region being picked by code.
 * hitTest decides whether the cursor is on the region's anchor, on one of its range snapshots or
 * in a triangle of its selection, and caches the selected SeriesSource and its SheetRecord in
 * fields. begin and drag then call updateIndex to turn the cursor cell into a step index,
 * applyRange to turn that index into the highlighted range, and flush to repaint it; paint draws
 * the same range. begin relies on an earlier successful hitTest, since updateIndex and applyRange
 * read the cached source and sheetRecord.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Rect;
import com.mirafen.sheet.CellRange;
import com.mirafen.tool.Tool;

class FillHandle extends DragTracker {

    /**
     * Region selector passed to getRegion; the values 1 and 2 turn on the selection-triangle test
     * in hitTest, and 3 and 4 its extra snapshot rules.
     */
    private short code;
    /**
     * Step index from the last updateIndex call, or -1 when no wrapping snapshot held the cursor.
     */
    private int lastIndex = -1;
    private SheetRecord sheetRecord;
    private DateFillContext fillContext;
    /**
     * Set by hitTest when the selection is a SeriesSource of this book, and read by the drag steps
     * after it.
     */
    SeriesSource source;
    private final transient String label = PivotMessages.getInstance(getView().getLocale()).getString(1073741824);

    /**
     * Highlighted range, rewritten in place by applyRange and drawn by paint and flush.
     */
    private CellRange range = new CellRange();
    /**
     * Scratch rectangle that getView().getBounds fills in hitTest.
     */
    private Rect bounds = new Rect();

    /**
     * Hands the context, its sheet view and the tracker code that codeFor gives for this code to
     * DragTracker.
     */
    FillHandle(DateFillContext fillContext, short code) {
        super(fillContext, fillContext.getSheetView(), fillContext.codeFor(code));
        this.fillContext = fillContext;
        this.code = code;
    }

    /**
     * Check that the mouse is inside the fill handle.
     *
     * @return true if the mouse is inside the fill handle.
     */
    @Override
    public boolean hitTest() {
        Object candidate = model.getSelection();
        // Any other selection, or a source from another book, falls through to false.
        if (candidate instanceof SeriesSource && ((SeriesSource)candidate).getSource().getBook() == getBook()) {
            this.source = (SeriesSource) candidate;
            this.sheetRecord = SheetRecord.of(this.source.getSource());
            RowManager region = sheetRecord.getRegion(code);

            AbstractPivotItem source = AbstractPivotItem.fromAccessor(this.source.getCellAccessor());
            // No item behind the accessor, or an item whose type does not match the region,
            // rejects the hit.
            if (source == null || !source.matchesType(region)) {
                return false;
            }

            int x = cursor.getCol();
            int y = cursor.getRow();

            if (region.getAnchor().containsPoint(x, y)) {
                return true;
            }

            // The post-decrement visits snapshots from rowCount-1 down to 0; a region with no rows
            // skips the loop.
            int snapshotIndex = region.rowCount();
            while (snapshotIndex-- > 0) {
                RowManager.RangeSnapshot snapshot = region.snapshotAt(snapshotIndex);
                if (snapshot != null && snapshot.getRange().containsPoint(x, y)) {
                    // For code 4 the second snapshot accepts only its top-left cell.
                    if (code == 4 && snapshotIndex == 1) {
                        CellRange series = snapshot.getRange();
                        return series.getLeft() == x && series.getTop() == y;
                    }
                    return true;
                }
                // For code 3, a cell in the page range's rows left of its first column is a hit
                // too; this test runs once for each snapshot that missed, so it does not run when
                // the region has no snapshots.
                if (code == 3 && y >= sheetRecord.getPageRange().getTop()
                        && y <= sheetRecord.getPageRange().getBottom() && x < sheetRecord.getPageRange().getLeft()
                ) {
                    return true;
                }
            }

            if (region.getSelection().containsPoint(x, y)) {
                switch (code) {
                    case 1: {
                        // Case 1 measures the block from the selection's top-left to the column
                        // before the anchor and accepts the lower-left triangle under its
                        // diagonal: with width 100, height 50 and the mouse 20 px right and 20 px
                        // down, 100 * 20 / 50 = 40, and 20 <= 40 is a hit.
                        int doneX = region.getSelection().getLeft();
                        int doneY = region.getSelection().getTop();
                        int backX = region.getAnchor().getLeft() - 1;
                        getView().getBounds(cursor.getPane(), doneX, doneY, backX, region.getSelection().getBottom(), bounds);
                        int deltaX = getMouseX() - bounds.left;
                        int deltaY = getMouseY() - bounds.top;
                        if (deltaX <= bounds.getWidth() * deltaY / bounds.getHeight()) {
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        // Case 2 measures from the selection's top-left to its right edge and the
                        // row above the anchor, and accepts the upper-right triangle, where deltaX
                        // >= width * deltaY / height.
                        int doneX = region.getSelection().getLeft();
                        int doneY = region.getSelection().getTop();
                        int backY = region.getAnchor().getTop() - 1;
                        getView().getBounds(cursor.getPane(), doneX, doneY, region.getSelection().getRight(), backY, bounds);
                        int deltaX = getMouseX() - bounds.left;
                        int deltaY = getMouseY() - bounds.top;
                        if (deltaX >= bounds.getWidth() * deltaY / bounds.getHeight()) {
                            return true;
                        }
                        break;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Estimate the current fill command index position given the mouse position.
     *
     * @return true if the index differs from the previous one.
     */
    private boolean updateIndex() {
        int columnCount;
        int rowCount;

        int oldIndex = lastIndex;

        int x = cursor.getCol();
        int y = cursor.getRow();
        RowManager region = sheetRecord.getRegion(code);
        CellSource source = this.source.getCellAccessor();

        // Cleared first so that both loops can read a negative index as not found yet.
        lastIndex = -1;

        // The second pass clamps the mouse position into each range.
        for (int index = 0; lastIndex < 0 && index < 2; index++) {
            int snapshotIndex = 0;
            while (lastIndex < 0 && snapshotIndex < region.rowCount()) {
                RowManager.RangeSnapshot snapshot = region.snapshotAt(snapshotIndex++);
                if (snapshot == null) {
                    continue;
                }
                CellRange series = snapshot.getRange();
                if (index > 0) {
                    // x and y stay clamped, so later snapshots in the second pass test the
                    // position already clamped into the earlier ones.
                    x = Math.min(series.getRight(), Math.max(series.getLeft(), x));
                    y = Math.min(series.getBottom(), Math.max(series.getTop(), y));
                }
                // Only wrapping snapshots of a region with a positive getRowCount yield an index;
                // others are passed over.
                if (series.containsPoint(x, y) && snapshot.isWrap() && region.getRowCount() > 0) {
                    if (snapshot.isFixed()) {
                        // The column position is rounded to the nearest cell, offset from the
                        // range's left, divided by the step width getColStart and clamped to
                        // 0..getRowCount: position 7.6, left 2 and step 2 give 8 - 2 = 6 and index
                        // 3.
                        columnCount = (int) (cursor.getColPosition() + 0.5) - series.getLeft();
                        lastIndex = Math.max(0, Math.min(region.getRowCount(), columnCount / snapshot.getColStart()));
                        // Near the boundary, the index is nudged back one step or pushed past
                        // the item index+1 depending on where the exact position lies.
                        if (isAtBoundary()) {
                            double target = cursor.getColPosition() - series.getLeft();
                            // This check uses the unrounded position: with position 7.6 and left 2
                            // the target is 5.6, below 3 * 2 = 6, so index 3 drops to 2.
                            if (target < lastIndex * snapshot.getColStart()) {
                                lastIndex = Math.max(0, lastIndex - 1);
                            } else if (target > (source.getItemIndex() + 1) * snapshot.getColStart()) {
                                lastIndex = Math.min(region.getRowCount(), source.getItemIndex() + 2);
                            }
                        }
                    } else {
                        // Same as the column case, with the row position, the range's top and
                        // getRowEnd as the step height.
                        rowCount = (int) (cursor.getRowPosition() + 0.5) - series.getTop();
                        lastIndex = Math.max(0, Math.min(region.getRowCount(), rowCount / snapshot.getRowEnd()));
                        if (isAtBoundary()) {
                            double target = cursor.getRowPosition() - series.getTop();
                            if (target < lastIndex * snapshot.getRowEnd()) {
                                lastIndex = Math.max(0, lastIndex - 1);
                            } else if (target > (source.getItemIndex() + 1) * snapshot.getRowEnd()) {
                                lastIndex = Math.min(region.getRowCount(), source.getItemIndex() + 2);
                            }
                        }
                    }
                }
            }
        }

        // drag repaints only when this reports a change.
        return lastIndex != oldIndex;
    }

    /**
     * True only when this code's region is the same object as the accessor's region and the index
     * is at the accessor's item index or one past it.
     */
    private boolean isAtBoundary() {
        if (sheetRecord.getRegion(code) != sheetRecord.getRegion(source.getCellAccessor().getValueKind().getValue())) {
            return false;
        }
        return lastIndex == source.getCellAccessor().getItemIndex()
                || lastIndex == source.getCellAccessor().getItemIndex() + 1;
    }

    /**
     * Rebuilds range from the first snapshot: for a wrapping one it takes the snapshot range
     * shifted by index steps, with its right or bottom edge just before its left or top, and at
     * the boundary widens it by one step; otherwise it uses the region's anchor. Example: left 2,
     * step 3 and index 2 give left 8 and right 7, and at the boundary right 10, so columns 8 to
     * 10.
     */
    private void applyRange() {
        RowManager region = sheetRecord.getRegion(code);
        RowManager.RangeSnapshot snapshot = region.snapshotAt(0);
        // Style id 3 without a first snapshot leaves range as it was.
        if (region.getStyleId() == 3 && snapshot == null) {
            return;
        }
        // At the boundary the accessor's item index is used instead of lastIndex.
        int index = isAtBoundary() ? source.getCellAccessor().getItemIndex() : lastIndex;
        // A negative index means updateIndex found nothing, so the anchor is shown instead.
        if (index >= 0 && snapshot.isWrap()) {
            range.assign(snapshot.getRange());
            if (snapshot.isFixed()) {
                range.storeLeft(range.getLeft() + index * snapshot.getColStart());
                range.storeRight(range.getLeft() - 1);
                if (isAtBoundary()) {
                    range.storeRight(range.getRight() + snapshot.getColStart());
                }
            } else {
                range.storeTop(range.getTop() + index * snapshot.getRowEnd());
                range.storeBottom(range.getTop() - 1);
                if (isAtBoundary()) {
                    range.storeBottom(range.getBottom() + snapshot.getRowEnd());
                }
            }
        } else {
            range.assign(region.getAnchor());
        }
    }

    /**
     * Does nothing, so lastIndex and range keep their values until the next begin.
     */
    @Override
    public void reset() {
    }

    @Override
    public void begin(Tool tool) {
        // Paints the first range once, right after the superclass has started the drag.
        super.begin(tool);
        updateIndex();
        applyRange();
        flush();
    }

    @Override
    public boolean drag() {
        super.drag();
        // The flush before applyRange repaints the old range's cells and the one after paints the
        // new range; an unchanged index skips all three calls.
        if (updateIndex()) {
            flush();
            applyRange();
            flush();
        }
        return true;
    }

    @Override
    public void end(Tool tool) {
        // Repaints the last range's cells before the superclass ends the drag.
        flush();
        super.end(tool);
    }

    @Override
    public void paint(AbstractCanvas canvas) {
        getView().paintRange(cursor.getPane(), canvas, range);
    }

    public void flush() {
        getView().repaintRange(cursor.getPane(), range);
    }


}
