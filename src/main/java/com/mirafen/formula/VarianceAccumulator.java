/*
 * Computes the variance, or its square root when varianceOnly is false, from a running count, sum
 * and sum of squares. dof is 1 for the sample form and 0 for the population form.
 */
package com.mirafen.formula;

final class VarianceAccumulator extends Accumulator2 {
    int dof;
    boolean varianceOnly;
    int count;
    double sum;
    double sumSquares;

    VarianceAccumulator(boolean sample, boolean varianceOnly) {
        this.dof = sample ? 1 : 0;
        this.varianceOnly = varianceOnly;
    }

    @Override
    void reset() {
        this.count = 0;
        this.sum = 0.0;
        this.sumSquares = 0.0;
    }

    @Override
    void accumulate(double d) {
        this.sum += d;
        this.sumSquares += d * d;
        ++this.count;
    }

    @Override
    void writeResult(Cell result) {
        // At least dof+1 values are needed, or error code 2 is set. Example: the values 1, 2 and 3
        // give (3·14−36)/(3·2) = 1 in the sample form and 6/9 ≈ 0.667 in the population form.
        if (this.count > this.dof) {
            result.setNumber(
                    ((double) this.count * this.sumSquares - this.sum * this.sum)
                            / ((double) this.count * ((double) this.count - (double) this.dof)));
            if (!this.varianceOnly) {
                result.number = Math.sqrt(result.number);
            }
        } else {
            result.setError((short) 2);
        }
    }
}
