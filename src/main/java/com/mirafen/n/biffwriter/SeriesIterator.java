/*
 * Series object that finds, among a sheet view's records, the last row of one row manager whose
 * area contains the target cell, and can then remove that row. isSelectable must run first,
 * because it stores the record and row index that applyEdit, getCellAccessor and getSource use.
 * initialize saves the starting position, and hasMoved then reports movement only for a
 * single-cell selection.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.RecordList;
import com.mirafen.sheet.SheetCellObject;
import com.mirafen.sheet.TextShape;
import com.mirafen.tool.IdleTool;

class SeriesIterator extends SheetCellObject implements SeriesSource {
    private DateFillContext seriesHost;
    private SheetRecord cellSheet;
    /**
     * Position 1 to 4 given by DateFillContext. It chooses which row manager of each record is
     * searched.
     */
    private short typeIndex;
    /**
     * Set by isSelectable to the matching row, and meaningful only after it returns true.
     */
    private int cellIndex;
    private int savedX;
    private int savedY;
    private boolean wasSingleCell;

    SeriesIterator(DateFillContext ctx, short offset) {
        super(ctx, ctx.getSheetView(), (short) 29, false);
        seriesHost = ctx;
        typeIndex = offset;
    }

    @Override
    public boolean isSelectable() {
        // Returns false unless the view's cells carry flag 8192. It then walks records from last
        // to first, and rows within each from last to first, so the latest match wins. With three
        // rows it checks 2, 1 and 0 before moving to the previous record.
        if (!seriesHost.getSheetView().getCells().hasFlag(8192)) {
            return false;
        }
        RecordList cells = seriesHost.getSheetView().getCells();
        int slot = cells.size();
        if (slot-- <= 0) {
            return false;
        }
        cellSheet = cells.getSheetAt(slot);
        FormulaRenderer index = cellSheet.getRowManager(typeIndex).getRenderer();
        cellIndex = index.size();
        // walk the rows of every record backwards until one contains the target
        while (true) {
            if (cellIndex-- <= 0) {
                if (slot-- <= 0) {
                    return false;
                }
                cellSheet = cells.getSheetAt(slot);
                index = cellSheet.getRowManager(typeIndex).getRenderer();
                cellIndex = index.size();
                continue;
            }
            if (index.get(cellIndex).contains(target.getColumnIndex(), target.getRowIndex())) {
                return true;
            }
        }
    }

    @Override
    public boolean hasMoved() {
        // A move counts only after a single-cell selection and only beyond 4 units on either axis.
        // A shift of 5 in x commits the position and returns true.
        if (wasSingleCell
                && (Math.abs(getX() - savedX) > 4
                || Math.abs(getY() - savedY) > 4)) {
            commitPosition();
            return true;
        }
        return false;
    }

    @Override
    public IdleTool getSelectionTool() {
        return seriesHost.getSelectionTool();
    }

    @Override
    public boolean initialize() {
        getSheetData().setRange(target.getRange());
        getSheetData().setActiveCell(target.getRowIndex(), target.getColumnIndex());
        savedX = getX();
        savedY = getY();
        // Selection type 1 is what hasMoved treats as a single cell.
        wasSingleCell = getSelectionType() == 1;
        mode = TextShape.POINTER;
        super.initialize();
        return true;
    }

    protected void applyEdit()
            throws DateFillErrors, ParseError, CellException {
        // Locked records are refused with ParseError. Otherwise the row found by isSelectable is
        // removed and the record committed.
        if (cellSheet.isLocked()) {
            throw new ParseError(ParseError.PARSE_FAILED);
        }
        RowManager index = cellSheet.getRowManager(typeIndex);
        index.removeRow(index.rowAt(cellIndex));
        cellSheet.commit();
    }

    @Override
    public CellSource getCellAccessor() {
        return cellSheet.getRowManager(typeIndex).rowAt(cellIndex).getAccessor();
    }

    @Override
    public SourceTable getSource() {
        return cellSheet.getSource();
    }
}
