/*
 * Computes the sample standard deviation from a running count, sum and sum of squares, keeping the
 * first error code met. It feeds values the same way as the population version and divides by
 * n(n−1) instead of n².
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class SampleStdDevAccumulator extends Accumulator {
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
        // Text and booleans are converted to numbers. A failed conversion or an error cell keeps
        // the first error code and skips the cell. An empty cell is set to 0 and counted, and
        // other non-numeric kinds are ignored.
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
        this.sum += cell.number;
        this.sumSquares += cell.number * cell.number;
        ++this.count;
    }

    @Override
    void accumulateValue(CellContext context, CellValue value) {
        // Here text is counted with no effect on the sums, so it acts as zero, and a boolean
        // contributes 1 or 0.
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
            // At least two counted values are needed; otherwise error code 2 is set.
            if (this.count <= 1) {
                result.setError((short) 2);
                return;
            }
            // Example: the values 2 and 4 give (2·20−36)/(2·1) = 2, so the result is √2 ≈ 1.414.
            result.setNumber(
                    Math.sqrt(((double) this.count * this.sumSquares - this.sum * this.sum) / ((double) this.count * (double) (this.count - 1))));
        }
    }
}
