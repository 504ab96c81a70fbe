/*
 * Computes a conditional sum. Each criteria-range cell that matches the criterion adds the number
 * at the same offset in the sum range, provided the cell at that offset in every further range
 * satisfies its own criterion. An array criterion produces one total per element, written into a
 * working copy of the array and then into the result. A scalar criterion sums straight into the
 * first operand, which also holds the result.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.sheet.CellData;

public class SumIfsFunction extends BaseFunction {
    byte kind;

    SumIfsFunction() {
        SumIfsFunction function = new SumIfsFunction((byte) 0, "SumIFS", 1073742169, 3, 255);
        function.register();
        function.flags = 12320;
    }

    public SumIfsFunction(byte kind, String name, int id, int minArgs, int maxArgs) {
        super(name, true, 482, minArgs, maxArgs, (short) -1);
        this.kind = kind;
    }

    @Override
    public void evaluate(EvalContext ctx, int argCount) {
        Cell sumRange = ctx.firstOperand();
        Cell criteriaRange = sumRange.nextOperand();
        Cell criteria = criteriaRange.nextOperand();
        // The array is copied into a fresh grid when it would otherwise share storage with its
        // source, because each element is overwritten with its total below.
        boolean isArray = criteria.isArray();
        if (isArray && criteria.hasSourceArray()) {
            if (criteria.sourceArray == criteria.array || criteria.array == null) {
                criteria.array = new CellGrid();
            }
            criteria.array.copyFrom(criteria.sourceArray);
        }
        criteria.resolve(ctx);
        // Error 3 is set on the result cell for a criteria range that is not a range, or a sum
        // range reaching past 1073741824 rows or 32768 columns. With fewer than three arguments
        // the criteria range itself is summed.
        if (!criteriaRange.isRange()
                || argCount >= 3
                && (!sumRange.isRange()
                || sumRange.firstRow() + sumRange.rowCount() > 1073741824
                || sumRange.firstCol() + sumRange.colCount() > 32768)) {
            if (!sumRange.isError()) {
                sumRange.setError((short) 3);
            }
            return;
        } else if (argCount < 3) {
            sumRange.setRange(criteriaRange);
        }
        CriteriaMatcher matcher = new CriteriaMatcher(ctx.cellContext());
        // The loop runs once for a scalar criterion. For an array criterion, each element is
        // loaded into the criteria operand and then reused to hold that element's total.
        for (int row = 0; row < (isArray ? criteria.array.getHeight() : 1); row++) {
            for (int col = 0; col < (isArray ? criteria.array.getWidth() : 1); col++) {
                CellValue total;
                if (isArray) {
                    criteria.assign(total = criteria.array.getCell(row, col));
                } else {
                    total = sumRange;
                }
                criteria.resolve(ctx);
                // The total is zeroed before the type test. As a result, a criterion that is not a
                // number, text or boolean, or an empty criteria range, yields 0.
                total.setNumber(0.0);
                if (!(criteria.isNumber()
                        || criteria.isText() || criteria.isBool())) {
                    continue;
                }
                ctx.cells.init(criteriaRange.sheet, criteriaRange.firstRow(), criteriaRange.firstCol(),
                        criteriaRange.lastRow(), criteriaRange.lastCol());
                if (!ctx.cells.hasCell()) {
                    continue;
                }
                ctx.criteriaMatcher.setCriteria(criteria);
                scan:
                do {
                    // continue in this do-while goes to advance, which moves to the next
                    // criteria-range cell.
                    if (!ctx.criteriaMatcher.matches(ctx.cells.cell, ctx.sheet.strictTypeMatch)) continue;
                    int rowOffset = ctx.cells.row - criteriaRange.firstRow();
                    int colOffset = ctx.cells.col - criteriaRange.firstCol();
                    // remaining operands come in (range, criteria) pairs after the first pair
                    int remaining = argCount - 3;
                    Cell previous = criteria;
                    // Example: five arguments leave 2, which is one extra pair. Four arguments
                    // leave 1, so the unpaired operand is not read.
                    while (remaining > 1) {
                        remaining -= 2;
                        Cell extraRange = previous.nextOperand();
                        Cell extraCriteria = previous = extraRange.nextOperand();
                        extraCriteria.resolve(ctx);
                        matcher.setCriteria(extraCriteria);
                        if (!matcher.matches(extraRange.sheet.getCell(extraRange.firstRow() + rowOffset,
                                extraRange.firstCol() + colOffset), ctx.sheet.strictTypeMatch)) {
                            continue scan;
                        }
                    }
                    CellData cellData = sumRange.sheet.getCell(sumRange.firstRow() + rowOffset,
                            sumRange.firstCol() + colOffset);
                    // Missing and non-numeric sum cells add nothing. An error cell sets the total
                    // to that error and ends the scan for this criterion.
                    if (cellData != null) {
                        if (cellData.isNumber()) {
                            total.number += cellData.number;
                            continue;
                        }
                        if (cellData.isError()) {
                            total.setError(cellData.errorCode());
                            break;
                        }
                    }
                } while (ctx.cells.advance());
            }
        }
        // Array totals are copied back into the sum range cell, which holds the result, sized to the
        // criteria array.
        if (isArray) {
            sumRange.setArraySize(criteria.array.getHeight(), criteria.array.getWidth());
            sumRange.array.copyFrom(criteria.array);
        }
    }
}
