package com.mirafen;

import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellPosition;
import com.mirafen.sheet.CellRange;

/**
 * A rectangular range of cells, optionally on a given sheet, as the public API hands it out:
 * rows row1..row2 and columns col1..col2 (corners are put in order).
 */
public class RangeRef {
    private final int row1;
    private final int col1;
    private final int row2;
    private final int col2;
    private final Cell sheet1;

    public RangeRef(int row1, int col1, int row2, int col2) {
        this(row1, col1, row2, col2, null);
    }

    private RangeRef(int row1, int col1, int row2, int col2, Cell sheet) {
        this.row1 = Math.min(row1, row2);
        this.col1 = Math.min(col1, col2);
        this.row2 = Math.max(row1, row2);
        this.col2 = Math.max(col1, col2);
        this.sheet1 = sheet;
    }

    /** A single cell on a sheet. */
    public RangeRef(int row, int col, Cell sheet) {
        this(row, col, row, col, sheet);
    }

    /** The range between two corner cells. */
    public RangeRef(CellPosition start, CellPosition end) {
        this(start.getRow(), start.getColumn(), end.getRow(), end.getColumn(), null);
    }

    public RangeRef(CellRange range, Cell sheet) {
        this(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), sheet);
    }

    public int getRow1() { return row1; }
    public int getCol1() { return col1; }
    public int getRow2() { return row2; }
    public int getCol2() { return col2; }
    public Cell getSheet1() { return sheet1; }

    @Override
    public String toString() {
        return "RangeRef[" + row1 + "," + col1 + ":" + row2 + "," + col2 + "]";
    }
}
