/*
 * Tool that is selectable when the host's value is a series source for this tool's sheet, and the
 * tool's cell is within that record's rows and not right of its last column.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.SheetTool;

class ValidRangeCheck extends SheetTool {
    ValidRangeCheck(DateFillContext ctx) {
        super(ctx, ctx.getSheetView(), ctx.getEndCode());
    }

    @Override
    public boolean isSelectable() {
        Object trigger = host.getValue();
        if (trigger instanceof SeriesSource
                && ((SeriesSource) trigger).getSource().getId() == getSheetId()) {
            CellRange range = SheetRecord.forSource(((SeriesSource) trigger).getSource()).getRange();
            int lastCol = cell.getColumnIndex();
            int lastRow = cell.getRowIndex();
            if (lastRow >= range.getTop() && lastRow <= range.getBottom()
                    && lastCol <= range.getRight()) {
                return true;
            }
        }
        return false;
    }
}
