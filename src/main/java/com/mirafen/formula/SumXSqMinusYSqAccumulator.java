/*
 * Accumulates x² − y² for each pair; for example, the pair (3,1) gives 8. The total is written
 * unless the result already holds an error.
 */
package com.mirafen.formula;

class SumXSqMinusYSqAccumulator extends PairwiseRangeFunction {
    double sumXSqMinusYSq;

    @Override
    void reset() {
        this.sumXSqMinusYSq = 0.0;
    }

    @Override
    void accumulate(double d, double d2) {
        this.sumXSqMinusYSq += d * d - d2 * d2;
    }

    @Override
    void writeResult(Cell result) {
        if (!result.isError()) {
            result.setNumber(this.sumXSqMinusYSq);
        }
    }
}
