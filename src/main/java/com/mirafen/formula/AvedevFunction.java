package com.mirafen.formula;

/**
 * AVEDEV: the mean of the absolute deviations from the mean, in two passes. No numbers give
 * error 6. For 1, 2, 3, 6 the mean is 3 and the result (2 + 1 + 0 + 3) / 4 = 1.5.
 */
class AvedevFunction extends Accumulator2 {
    int count;
    double sum;
    double mean;
    boolean hasMean;

    public void evaluate(EvalContext context, Cell[] args, int start, int count) {
        hasMean = false;
        context.forEachNumber(this, count, start);
        if (hasMean && !args[start].isError()) {
            context.forEachNumber(this, count, start);
        }
    }

    @Override
    void reset() {
        if (!hasMean) {
            count = 0;
        }
        sum = 0;
    }

    @Override
    void accumulate(double value) {
        if (hasMean) {
            sum += Math.abs(value - mean);
        } else {
            sum += value;
            count++;
        }
    }

    @Override
    void writeResult(Cell cell) {
        if (cell.isError()) {
            return;
        }
        if (count == 0) {
            cell.setError((short) 6);
        } else if (!hasMean) {
            mean = sum / count;
            hasMean = true;
        } else {
            cell.setNumber(sum / count);
        }
    }
}
