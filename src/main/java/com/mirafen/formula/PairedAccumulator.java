package com.mirafen.formula;

/**
 * The running sums of the pairs of two equally sized ranges (for the paired TTEST): Σx, Σy, Σxy,
 * Σx², Σy² and the number of pairs where both sides are numbers.
 */
class PairedAccumulator extends PairwiseRangeFunction {
    int pairCount;
    double sumX;
    double sumY;
    double sumXY;
    double sumXSquared;
    double sumYSquared;

    public void computePairSums(EvalContext context, Cell[] cells, int index) {
        cells[index].toGrid();
        cells[index + 1].toGrid();
        calculate(context, cells, index);
    }

    @Override
    void reset() {
        pairCount = 0;
        sumX = sumY = sumXY = sumXSquared = sumYSquared = 0;
    }

    @Override
    void accumulate(double x, double y) {
        pairCount++;
        sumX += x;
        sumY += y;
        sumXY += x * y;
        sumXSquared += x * x;
        sumYSquared += y * y;
    }

    /** The paired test needs two pairs at least. */
    @Override
    void writeResult(Cell cell) {
        if (!cell.isError() && pairCount < 2) {
            cell.setError((short) 2);
        }
    }
}
