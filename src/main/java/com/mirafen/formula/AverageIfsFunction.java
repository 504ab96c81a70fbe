/*
 * Averages the cells of an average range whose positions match the first criterion in the first
 * criteria range and every further criterion in its own criteria range, each read at the same
 * offset. Arguments are popped as a chain starting from the average range, which also receives the
 * result. An array first criterion yields one average per grid cell, and that grid is copied into
 * the average range at the end. The context's matcher tests the first criterion, and a local
 * matcher tests each further one.
 */
package com.mirafen.formula;

import com.mirafen.sheet.CellData;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

public class AverageIfsFunction extends BaseFunction {
    byte kind;

    /**
     * Allows from 3 to 255 arguments.
     */
    AverageIfsFunction() {
        this((byte)0, "AverageIFS", 1073742168, 3, 255);
        initialize();
        flags = 12320;
    }

    public AverageIfsFunction(byte kind, String name, int code, int minArgs, int maxArgs) {
        super(name, true, 484, minArgs, maxArgs, (short) -1);
        this.kind = kind;
    }

    @Override
    public void evaluate(EvalContext context, int argCount) {
        Cell averageRange = context.popCell();
        Cell range = averageRange.popCell();
        Cell criteria = range.popCell();
        boolean isArray = criteria.isArray();
        // A detached array criterion gets a grid separate from its original and is filled from it,
        // so per-cell results do not overwrite the original.
        if (isArray && criteria.isDetached()) {
            if (criteria.original == criteria.grid || criteria.grid == null) {
                criteria.grid = new CellGrid();
            }

            criteria.grid.copyFrom(criteria.original);
        }

        criteria.evaluate(context);
        // Sets error code 3 unless a non-array criterion is a number, text or boolean, the first
        // criteria range is a range, and the average range is a range whose row plus row span is
        // at most 1073741824 and whose column plus column span is at most 32768. The criteria
        // range's error is then copied into the average range, where the result is read.
        if (!isArray && !criteria.isNumber() && !criteria.isText() && !criteria.isBool() || !range.isRange()
                || argCount >= 3 && (!averageRange.isRange() || averageRange.getRow() + averageRange.getRowSpan() > 1073741824 || averageRange.getColumn() + averageRange.getColumnSpan() > 32768)) {
            if (!range.isError()) {
                range.setError((short)3);
            }
            averageRange.assignFrom(range);
            return;
        } else if (argCount < 3) {
            averageRange.assignFrom(range);
        }

        int count = 0;
        CellValue result = averageRange;
        // A separate matcher leaves the context's matcher set to the first criterion while further
        // criteria are tested.
        CriteriaMatcher matcher = new CriteriaMatcher(context.engine.host);

        for(int i = 0; i < (isArray ? criteria.grid.getHeight() : 1); ++i) {
            for(int j = 0; j < (isArray ? criteria.grid.getWidth() : 1); ++j) {
                if (isArray) {
                    result = criteria.grid.getCell(i, j);
                    criteria.setCurrent(result);
                } else {
                    result = averageRange;
                }

                criteria.evaluate(context);
                result.setNumber(0.0);
                count = 0;
                // Records that an error from the average range is the result, so the no-match
                // error below does not replace it.
                boolean failed = false;
                if (criteria.isNumber() || criteria.isText() || criteria.isBool()) {
                    context.rangeIterator.start(range.sheet, range.getRow(), range.getColumn(), range.getEndRow(), range.getEndColumn());
                    if (context.rangeIterator.hasFirst()) {
                        context.criteriaMatcher.setCriteria(criteria);
                        do {
                            boolean skip = false;
                            if (context.criteriaMatcher.matches(context.rangeIterator.cellValue, context.settings.strict)) {
                                int rowOffset = context.rangeIterator.row - range.getRow();
                                int colOffset = context.rangeIterator.col - range.getColumn();

                                // Every further criteria range and criteria pair has to match too
                                Cell current = criteria;
                                // Each further pair uses two arguments: with 7 arguments,
                                // remaining starts at 4 and two pairs are checked; with 3, none
                                // are. The pairs are popped and evaluated again for every cell
                                // that matches the first criterion.
                                for(int remaining = argCount - 3; remaining > 1; remaining -= 2) {
                                    Cell criteriaRange = current.popCell();
                                    current = criteriaRange.popCell();
                                    current.evaluate(context);
                                    matcher.setCriteria(current);
                                    // The further criteria range is read at the same row and
                                    // column offset as the first match.
                                    if (!matcher.matches(criteriaRange.sheet.getCell(criteriaRange.getRow() + rowOffset, criteriaRange.getColumn() + colOffset), context.settings.strict)) {
                                        skip = true;
                                        break;
                                    }
                                }

                                if (!skip) {
                                    CellData cell;
                                    if ((cell = averageRange.sheet.getCell(averageRange.getRow() + rowOffset, averageRange.getColumn() + colOffset)) != null) {
                                        if (cell.isNumber()) {
                                            result.number += cell.number;
                                            ++count;
                                        } else if (cell.isError()) {
                                            result.setError(cell.errorCode());
                                            failed = true;
                                            count = 0;
                                            break;
                                        }
                                    }
                                }
                            }
                        } while(context.rangeIterator.hasNext());
                    }
                }

                // Each criterion's sum becomes its average.
                if (count != 0) {
                    result.number /= (double)count;
                } else if (!failed) {
                    // No matching number and no error gives error code 2.
                    result.setErrorCode(2);
                }
            }
        }

        // Array results are copied back into the average range, which holds the result, resized to
        // the shape of the criteria grid.
        if (isArray) {
            averageRange.resize(criteria.grid.getHeight(), criteria.grid.getWidth());
            averageRange.grid.copyFrom(criteria.grid);
        }

    }
}
