package com.mirafen.formula;

/**
 * SKEW: two passes over the numbers. The first gathers the sums and fixes mean and sample
 * standard deviation; the second adds the cubes of the standardized values. Fewer than three
 * numbers, or no spread, give error 2. For 1, 2, 3, 10 the result is about 1.736.
 */
class SkewFunction extends Accumulator2 {
    int count;
    double sum;
    double sumSquares;
    double thirdMoment;
    double mean;
    double stdDev;
    boolean finalized;

    public void evaluate(EvalContext context, Cell[] args, int start, int count) {
        finalized = false;
        context.forEachNumber(this, count, start);
        if (finalized && !args[start].isError()) {
            context.forEachNumber(this, count, start);
        }
    }

    @Override
    void reset() {
        if (!finalized) {
            count = 0;
            sum = 0;
            sumSquares = 0;
        }
        thirdMoment = 0;
    }

    @Override
    void accumulate(double value) {
        if (!finalized) {
            sum += value;
            sumSquares += value * value;
            count++;
        } else {
            double z = (value - mean) / stdDev;
            thirdMoment += z * z * z;
        }
    }

    @Override
    void writeResult(Cell cell) {
        if (cell.isError()) {
            return;
        }
        if (!finalized) {
            if (count < 3) {
                cell.setError((short) 2);
                return;
            }
            mean = sum / count;
            stdDev = Math.sqrt((count * sumSquares - sum * sum) / ((double) count * (count - 1)));
            if (stdDev == 0) {
                cell.setError((short) 2);
                return;
            }
            finalized = true;
        } else {
            cell.setNumber(count * thirdMoment / ((count - 1.0) * (count - 2.0)));
        }
    }
}
