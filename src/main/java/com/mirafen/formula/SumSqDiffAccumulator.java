/*
 * Accumulates the squared difference of each pair; for example, the pairs (3,1) and (2,2) give 4.
 * The total is written unless the result holds an error.
 */
package com.mirafen.formula;

class SumSqDiffAccumulator extends PairwiseRangeFunction {
    double sumSqDiff;

    @Override
    void reset() {
        this.sumSqDiff = 0.0;
    }

    @Override
    void accumulate(double d, double d2) {
        this.sumSqDiff += (d - d2) * (d - d2);
    }

    @Override
    void writeResult(Cell result) {
        if (!result.isError()) {
            result.setNumber(this.sumSqDiff);
        }
    }
}
