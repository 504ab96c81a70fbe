/*
 * Averages values fed one at a time: reset clears the sum and count, accumulate adds to both, and
 * writeResult divides them or sets error code 2 when nothing was added.
 */
package com.mirafen.formula;

class AverageAccumulator extends Accumulator2 {
    int count;
    double sum;

    @Override
    void reset() {
        this.count = 0;
        this.sum = 0.0;
    }

    @Override
    void accumulate(double value) {
        this.sum += value;
        ++this.count;
    }

    @Override
    void writeResult(Cell result) {
        if (this.count != 0) {
            result.setNumber(this.sum / (double)this.count);
        } else {
            result.setError((short)2);
        }

    }
}
