package com.mirafen.sheet;

/**
 * Visits the stored cells of a sheet inside a range, row by row: formula cells through
 * visitFormula, other cells through visitValue (not called when formulasOnly is set). The sheet
 * is also the store that keeps the formula references the visit may rewrite.
 */
public abstract class CellVisitor {
    protected final Cell sheet;
    protected final CellRange range;
    protected final Cell store;
    protected boolean formulasOnly;
    protected boolean includeEmpty;

    protected CellVisitor(Cell sheet, CellRange range) {
        this.sheet = sheet;
        this.range = range;
        this.store = sheet;
    }

    public abstract void visitValue(CellEntry entry);

    public abstract void visitFormula(CellEntry entry);

    /** Visits every stored cell of the range; backwards from the last row when reverse is set. */
    public void visitAll(boolean reverse) {
        int lastRow = Math.min(range.getBottom(), sheet.getLastRow());
        int lastCol = Math.min(range.getRight(), sheet.getLastColumn());
        int firstRow = range.getTop();
        for (int i = 0; i <= lastRow - firstRow; i++) {
            int row = reverse ? lastRow - i : firstRow + i;
            for (int col = range.getLeft(); col <= lastCol; col++) {
                CellData data = sheet.getCell(row, col);
                if (data == null || (!includeEmpty && data.isEmpty() && !data.isFormulaCell())) {
                    continue;
                }
                CellEntry entry = data.getEntry();
                if (entry == null) {
                    entry = new CellEntry(sheet, row, col);
                }
                if (data.isFormulaCell()) {
                    visitFormula(entry);
                } else if (!formulasOnly) {
                    visitValue(entry);
                }
            }
        }
    }
}
