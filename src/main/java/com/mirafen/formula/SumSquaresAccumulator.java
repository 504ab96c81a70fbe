/*
 * Adds the square of each value, so 1, 2 and 3 give 14. The total is written without checking for
 * an error result.
 */
package com.mirafen.formula;

final class SumSquaresAccumulator extends Accumulator2 {
    double sumSquares;

    @Override
    void reset() {
        this.sumSquares = 0.0;
    }

    @Override
    void accumulate(double d) {
        this.sumSquares += d * d;
    }

    @Override
    void writeResult(Cell result) {
        result.setNumber(this.sumSquares);
    }
}
