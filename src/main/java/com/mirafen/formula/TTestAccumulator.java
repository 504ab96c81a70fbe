/*
 * Computes a one-tailed z-test probability: values are summed along with their squares, and
 * writeResult returns 1 − Φ((average − mean) / (sigma / √n)), using the sample standard deviation
 * when sigma is not known.
 */
package com.mirafen.formula;

class TTestAccumulator extends Accumulator2 {
    boolean knownSigma;
    int n;
    double sum;
    double sumOfSquares;
    double sigma;
    double mean;
    StatisticalFunction normal;

    @Override
    void reset() {
        this.n = 0;
        this.sum = 0.0;
        this.sumOfSquares = 0.0;
    }

    @Override
    void accumulate(double value) {
        this.sum += value;
        this.sumOfSquares += value * value;
        ++this.n;
    }

    @Override
    void writeResult(Cell result) {
        // Needs one value when sigma is known and two otherwise; for example, mean 0, sigma 2 and
        // four values averaging 1 give 1 − Φ(1).
        if (!result.isError() && this.n > 0 && (this.knownSigma || this.n > 1)) {
            double average = this.sum / (double)this.n;
            if (!this.knownSigma) {
                this.sigma = Math.sqrt(((double)this.n * this.sumOfSquares - this.sum * this.sum) / ((double)this.n * (double)(this.n - 1)));
            }

            StatisticalFunction dist = this.normal;
            result.setNumber(1.0 - StatisticalFunction.normalCdf((average - this.mean) / (this.sigma / Math.sqrt((double)this.n))));
        } else {
            if (!result.isError()) {
                result.setError((short)2);
            }

        }
    }
}
