/*
 * Computes the population standard deviation of the values it is given, keeping a running count,
 * sum and sum of squares plus the first error code met. reset starts a new set of values.
 * accumulateCell and accumulateValue add to the totals, and setResult turns them into a number or
 * an error.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class PopulationStdDevAccumulator extends Accumulator {
    double sum;
    double sumSquares;
    int count;
    short errorCode;

    public void apply(EvalContext ctx, Cell[] cells, int from, int to) {
        ctx.forEachValue(this, to, from, true);
    }

    @Override
    void reset() {
        this.sum = 0.0;
        this.sumSquares = 0.0;
        this.count = 0;
        this.errorCode = (short) 0;
    }

    @Override
    void accumulateCell(EvalContext ctx, Cell cell) {
        // Text and booleans are converted to numbers. If conversion fails, or the cell is an
        // error, the first error code is kept and the cell is skipped. An empty cell has its
        // number overwritten with 0 and is counted, and other non-numeric kinds are ignored.
        if (!cell.isNumber()) {
            if (cell.isText() || cell.isBool()) {
                if (!cell.coerceToNumber(ctx)) {
                    if (this.errorCode == 0) {
                        this.errorCode = (short) cell.number;
                    }
                    return;
                }
            } else if (cell.isError()) {
                if (this.errorCode == 0) {
                    this.errorCode = (short) cell.number;
                }
                return;
            } else if (!cell.isEmpty()) {
                return;
            } else {
                cell.number = 0.0;
            }
        }
        ++this.count;
        this.sum += cell.number;
        this.sumSquares += cell.number * cell.number;
    }

    @Override
    void accumulateValue(CellContext context, CellValue value) {
        // Here text is counted but adds nothing to the sums, so it acts as zero, and a boolean
        // adds 1 or 0.
        if (value.isNumber()) {
            this.sum += value.number;
            this.sumSquares += value.number * value.number;
            ++this.count;
        } else if (value.isText()) {
            ++this.count;
        } else if (value.isBool()) {
            if (value.isTruthy(context, true)) {
                this.sum += 1.0;
                this.sumSquares += 1.0;
            }
            ++this.count;
        } else if (value.isError() && this.errorCode == 0) {
            this.errorCode = (short) value.number;
        }
    }

    @Override
    void setResult(Cell result) {
        if (!result.isError()) {
            if (this.errorCode != 0) {
                result.setError(this.errorCode);
                return;
            }
            if (this.count <= 0) {
                result.setError((short) 2);
                return;
            }
            // Example: the values 2 and 4 give n=2, sum 6 and sum of squares 20, so (2·20−36)/4 =
            // 1 and the result is 1. With no counted values, error code 2 is set instead.
            result.setNumber(
                    Math.sqrt(((double) this.count * this.sumSquares - this.sum * this.sum) / ((double) this.count * (double) this.count)));
        }
    }
}
