/*
 * Computes the sum of squared deviations in two passes over the same arguments: the first sums
 * values to find the mean, the second adds each squared distance from it; for 1, 2, 3 the mean is
 * 2 and the result 2.
 */
package com.mirafen.formula;

class VarianceFunction extends Accumulator2
{
    int count;
    double sum;
    boolean hasMean;
    double mean;

    public void evaluate(final EvalContext evalContext, final Cell[] array, final int n, final int n2)
    {
        this.hasMean = false;
        evalContext.iterate(this, n2, n);
        // The second pass runs only if the first did not end in an error.
        if (!array[n].isError()) {
            evalContext.iterate(this, n2, n);
        }
    }

    @Override
    void reset()
    {
        if (!this.hasMean) {
            this.sum = (this.count = 0);
        }
    }

    @Override
    void accumulate(final double n)
    {
        if (this.hasMean) {
            final double n2 = n - this.mean;
            this.sum += n2 * n2;
        } else {
            this.sum += n;
            ++this.count;
        }
    }

    @Override
    void writeResult(final Cell cell)
    {
        if (!this.hasMean && this.count != 0) {
            this.mean = this.sum / this.count;
            this.hasMean = true;
            this.sum = 0.0;
        } else if (this.count != 0) {
            cell.setNumber(this.sum);
        } else {
            cell.setError((short) 2);
        }
    }
}
