/*
 * Computes a sample variance from a running count, sum and sum of squares, keeping the first error
 * code it meets. The evaluation context feeds cells and values, reset clears the totals, and
 * setResult turns them into the result.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

class SampleVarianceAccumulator extends Accumulator {
    double sum;
    double sumOfSquares;
    int count;
    short error;

    public void accumulateRange(EvalContext context, Cell[] cells, int index, int size) {
        context.accumulate(this, size, index, true);
    }

    @Override
    void reset() {
        this.sum = 0.0;
        this.sumOfSquares = 0.0;
        this.count = 0;
        this.error = 0;
    }

    @Override
    void accumulateCell(EvalContext context, Cell cell) {
        // Text and booleans are resolved in place, and a failure records its error code; empty
        // cells count as 0; other non-numeric, non-error cells are skipped.
        if (!cell.isNumber()) {
            if (!cell.isText() && !cell.isBool()) {
                if (cell.isError()) {
                    if (this.error == 0) {
                        this.error = (short)((int)cell.number);
                    }

                    return;
                }

                if (!cell.isEmpty()) {
                    return;
                }

                cell.number = 0.0;
            } else if (!cell.resolveIn(context)) {
                if (this.error == 0) {
                    this.error = (short)((int)cell.number);
                }

                return;
            }
        }

        this.sum += cell.number;
        this.sumOfSquares += cell.number * cell.number;
        ++this.count;
    }

    @Override
    void accumulateValue(CellContext context, CellValue value) {
        if (value.isNumber()) {
            this.sum += value.number;
            this.sumOfSquares += value.number * value.number;
            ++this.count;
        } else if (value.isText()) {
            ++this.count;
        } else if (value.isBool()) {
            if (value.isTruthy(context, true)) {
                this.sum += 1.0;
                this.sumOfSquares += 1.0;
            }
            ++this.count;
        } else if (value.isError()) {
            if (this.error == 0) {
                this.error = (short)((int)value.number);
            }
        }
    }

    @Override
    void setResult(Cell result) {
        // A result that is already an error is left alone; fewer than two values give error code
        // 2.
        if (!result.isError()) {
            if (this.error != 0) {
                result.setError(this.error);
            } else if (this.count <= 1) {
                result.setError((short)2);
            } else {
                // Uses (n·Σx² − (Σx)²) / (n·(n − 1)): values 1, 2, 3 give (42 − 36) / 6 = 1.
                double variance = ((double)this.count * this.sumOfSquares - this.sum * this.sum) / ((double)this.count * (double)(this.count - 1));
                result.setNumber(variance);
            }

        }
    }
}
