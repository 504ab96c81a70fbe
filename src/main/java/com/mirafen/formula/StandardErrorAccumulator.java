/*
 * Computes sqrt((nΣyy − (Σy)² − (nΣxy − ΣxΣy)²/(nΣxx − (Σx)²)) / (n(n−2))) from the sums kept by
 * CorrelationFunction. At least three pairs are needed, because n−2 is a divisor.
 */
package com.mirafen.formula;

class StandardErrorAccumulator extends CorrelationFunction {
    @Override
    void writeResult(Cell result) {
        if (!result.isError()) {
            if (this.count <= 2) {
                result.setError((short) 2);
                return;
            }
            double d = (double) this.count * this.sumXY - this.sumX * this.sumY;
            double d2 = d * d / ((double) this.count * this.sumXX - this.sumX * this.sumX);
            double d3 = (double) this.count * this.sumYY - this.sumY * this.sumY;
            double d4 = d3 - d2;
            result.setNumber(Math.sqrt(1.0 / (this.count * (this.count - 2)) * d4));
        }
    }
}
