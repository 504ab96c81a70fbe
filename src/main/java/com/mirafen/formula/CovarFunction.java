package com.mirafen.formula;

/**
 * COVAR: the population covariance of the pairs, Σ(x − x̄)(y − ȳ) / n, from running sums. For
 * (1,2), (2,4), (3,6) it is (28 − 6·12/3) / 3 = 4/3.
 */
class CovarFunction extends PairwiseRangeFunction {
    double sumX;
    double sumY;
    double sumXY;

    public void evaluateArray(EvalContext context, Cell[] args, int offset) {
        calculate(context, args, offset);
    }

    @Override
    void reset() {
        sumX = 0;
        sumY = 0;
        sumXY = 0;
    }

    @Override
    void accumulate(double y, double x) {
        sumX += x;
        sumY += y;
        sumXY += x * y;
    }

    @Override
    void writeResult(Cell result) {
        if (!result.isError() && count > 0) {
            result.setNumber((sumXY - sumX * sumY / count) / count);
        }
    }
}
