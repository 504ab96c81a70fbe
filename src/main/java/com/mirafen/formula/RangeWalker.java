package com.mirafen.formula;

import com.mirafen.sheet.CellData;

/**
 * Walks the stored cells of a rectangle of a sheet, row by row. After start the walker stands
 * before the first cell; next moves to the next stored cell and tells whether there is one, while
 * first moves to the first cell only when the walk has not begun. The current cell and its
 * position are in the public fields (under the names the callers use).
 */
public class RangeWalker {
    com.mirafen.sheet.Cell sheet;
    int row1;
    int col1;
    int row2;
    int col2;
    boolean started;
    public int row;
    public int col;
    public int column;
    public CellData current;
    public CellData cellValue;
    public CellData value;
    public CellData cell;

    public void start(com.mirafen.sheet.Cell sheet, int row1, int col1, int row2, int col2) {
        this.sheet = sheet;
        this.row1 = row1;
        this.col1 = col1;
        this.row2 = sheet == null ? row1 - 1 : Math.min(row2, sheet.getLastRow());
        this.col2 = sheet == null ? col1 - 1 : Math.min(col2, sheet.getLastColumn());
        this.row = row1;
        this.col = col1 - 1;
        this.started = false;
        set(null);
    }

    public void reset(com.mirafen.sheet.Cell sheet, int row1, int col1, int row2, int col2) { start(sheet, row1, col1, row2, col2); }
    public void setup(com.mirafen.sheet.Cell sheet, int row1, int col1, int row2, int col2) { start(sheet, row1, col1, row2, col2); }
    public void init(com.mirafen.sheet.Cell sheet, int row1, int col1, int row2, int col2) { start(sheet, row1, col1, row2, col2); }

    private void set(CellData data) {
        current = cellValue = value = cell = data;
        column = col;
    }

    /** Moves to the next stored cell; false at the end. */
    public boolean next() {
        started = true;
        while (row <= row2) {
            while (++col <= col2) {
                CellData data = sheet.getCell(row, col);
                if (data != null) {
                    set(data);
                    return true;
                }
            }
            row++;
            col = col1 - 1;
        }
        set(null);
        return false;
    }

    public boolean hasNext() { return next(); }
    public boolean moveNext() { return next(); }
    public boolean advance() { return next(); }

    /** Moves to the first stored cell unless the walk has begun; true when there is a current cell. */
    public boolean first() {
        return started ? current != null : next();
    }

    public boolean hasFirst() { return first(); }
    public boolean moveFirst() { return first(); }
    public boolean hasCell() { return first(); }
}
