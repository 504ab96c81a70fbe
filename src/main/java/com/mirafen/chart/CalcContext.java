/*
 * Holds one change as a fixed kind code and a cell rectangle, and orders the corners so that
 * callers of contains need not care which corner was given first.
 */
package com.mirafen.chart;

/**
 * A change reported to a {@link CellListener}: the kind of change and the cell range it covers.
 */
public class CalcContext {

    /**
     * Kind codes for the constructor's kind argument; the constructor stores kind without checking
     * it against them.
     */
    public static final int INSERTED = 1;
    public static final int REMOVED = 2;
    public static final int CHANGED = 3;
    public static final int FORMATTED = 4;
    public static final int MOVED = 5;
    public static final int RANGE_CHANGED = 6;
    public static final int RANGE_FORMATTED = 7;
    public static final int RANGE_CLEARED = 8;

    private final int kind;
    private final int firstRow;
    private final int firstColumn;
    private final int lastRow;
    private final int lastColumn;

    public CalcContext(int kind, int firstRow, int firstColumn, int lastRow, int lastColumn) {
        this.kind = kind;
        // Corners may come in either order: rows 7 and 3 give firstRow 3 and lastRow 7.
        this.firstRow = Math.min(firstRow, lastRow);
        this.lastRow = Math.max(firstRow, lastRow);
        this.firstColumn = Math.min(firstColumn, lastColumn);
        this.lastColumn = Math.max(firstColumn, lastColumn);
    }

    public int getKind() {
        return kind;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    /**
     * Both ends are inclusive, so a range whose corners are both row 2, column 4 contains exactly
     * that cell.
     */
    public boolean contains(int row, int column) {
        return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
    }
}
