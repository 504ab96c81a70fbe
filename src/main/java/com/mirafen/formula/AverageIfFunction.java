/*
 * Averages the numbers of an average range whose positions in a criteria range match a criterion.
 * The arguments are popped as a chain, each cell yielding the next, and the first popped cell
 * receives the result. An array criterion yields one average per grid cell, and that grid is
 * copied into the result cell at the end. The context's range iterator walks the criteria range,
 * and its criteria matcher does the testing.
 */
package com.mirafen.formula;

import com.mirafen.sheet.CellData;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

public class AverageIfFunction extends BaseFunction {
    byte kind;

    /**
     * Allows two or three arguments.
     */
    AverageIfFunction() {
        this((byte)0, "AverageIF", 1073742168, 2, 3);
        this.initialize();
        this.flags = 12320;
    }

    public AverageIfFunction(byte kind, String name, int code, int minArgs, int maxArgs) {
        super(name, true, 483, minArgs, maxArgs, (short) -1);
        this.kind = kind;
    }

    @Override
    public void evaluate(EvalContext context, int argCount) {
        Cell range = context.popCell();
        Cell criteria = range.popCell();
        Cell averageRange = criteria.popCell();
        boolean isArray = criteria.isArray();
        // A detached array criterion gets a grid separate from its original and is filled from it,
        // so the per-cell results written below do not overwrite the original.
        if (isArray && criteria.isDetached()) {
            if (criteria.original == criteria.grid || criteria.grid == null) {
                criteria.grid = new CellGrid();
            }

            criteria.grid.copyFrom(criteria.original);
        }

        criteria.evaluate(context);
        // Sets error code 3 unless a non-array criterion is a number, text or boolean, the first
        // cell is a range, and any average range is a range whose row plus row span is at most
        // 1073741824 and whose column plus column span is at most 32768; an error already in the
        // first cell is kept.
        if (!isArray && !criteria.isNumber() && !criteria.isText() && !criteria.isBool() || !range.isRange()
                || argCount >= 3 && (!averageRange.isRange() || averageRange.getRow() + averageRange.getRowSpan() > 1073741824 || averageRange.getColumn() + averageRange.getColumnSpan() > 32768)) {
            if (!range.isError()) {
                range.setError((short)3);
            }
            return;
        } else if (argCount < 3) {
            averageRange.assignFrom(range);
        }

        int count = 0;
        CellValue result = range;

        for(int i = 0; i < (isArray ? criteria.grid.getHeight() : 1); ++i) {
            for(int j = 0; j < (isArray ? criteria.grid.getWidth() : 1); ++j) {
                if (isArray) {
                    result = criteria.grid.getCell(i, j);
                    criteria.setCurrent(result);
                } else {
                    result = range;
                }

                criteria.evaluate(context);
                // The result and the count are reset to 0, the result then used as the running sum.
                result.setNumber(0.0);
                count = 0;
                if (criteria.isNumber() || criteria.isText() || criteria.isBool()) {
                    context.rangeIterator.start(range.sheet, range.getRow(), range.getColumn(), range.getEndRow(), range.getEndColumn());
                    if (context.rangeIterator.hasFirst()) {
                        context.criteriaMatcher.setCriteria(criteria);
                        do {
                            CellData cell;
                            // Matches map by offset: a match three rows below the top of the
                            // criteria range reads the cell three rows below the top of the
                            // average range; missing cells are skipped.
                            if (context.criteriaMatcher.matches(context.rangeIterator.cellValue, context.settings.strict) && (cell = averageRange.sheet.getCell(averageRange.getRow() + (context.rangeIterator.row - range.getRow()), averageRange.getColumn() + (context.rangeIterator.col - range.getColumn()))) != null) {
                                if (cell.isNumber()) {
                                    result.number += cell.number;
                                    ++count;
                                } else if (cell.isError()) {
                                    // The average cell's error becomes the result, and the zeroed
                                    // count makes the division below skip it.
                                    result.setError(cell.errorCode());
                                    count = 0;
                                    break;
                                }
                            }
                        } while(context.rangeIterator.hasNext());
                    }
                }

                // Each criterion's sum becomes its average; with no matches, the result stays 0.
                if (count != 0) {
                    result.number /= (double)count;
                }
            }
        }

        if (isArray) {
            range.resize(criteria.grid.getHeight(), criteria.grid.getWidth());
            range.grid.copyFrom(criteria.grid);
        }

    }
}
