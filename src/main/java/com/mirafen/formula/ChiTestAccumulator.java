package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

/**
 * CHITEST: the statistic Σ (actual − expected)² / expected over two ranges of the same shape,
 * with the table's rows and columns for the degrees of freedom. Pairs where either side is not a
 * number are skipped; an expected value of 0 gives error 2, a negative one error 6, and ranges of
 * different shapes error 7.
 */
class ChiTestAccumulator {
    int rows;
    int columns;
    int count;
    short errorCode;
    double statistic;

    public void computeChiSquare(EvalContext context, Cell[] cells, int index) {
        Cell actualCell = cells[index];
        Cell expectedCell = cells[index + 1];
        count = 0;
        errorCode = 0;
        statistic = 0;
        if (!actualCell.toGrid() || !expectedCell.toGrid()) {
            if (!actualCell.isError()) {
                actualCell.setError(expectedCell.isError() ? expectedCell.errorCode() : 3);
            }
            return;
        }
        CellGrid actual = actualCell.getGrid();
        CellGrid expected = expectedCell.getGrid();
        rows = actual.getHeight();
        columns = actual.getWidth();
        if (rows != expected.getHeight() || columns != expected.getWidth()) {
            actualCell.setError((short) 7);
            return;
        }
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                CellValue a = actual.getCell(r, c);
                CellValue e = expected.getCell(r, c);
                if (a.isError() || e.isError()) {
                    errorCode = a.isError() ? a.errorCode() : e.errorCode();
                    return;
                }
                if (!a.isNumber() || !e.isNumber()) {
                    continue;
                }
                if (e.number == 0) {
                    errorCode = 2;
                    return;
                }
                if (e.number < 0) {
                    errorCode = 6;
                    return;
                }
                double d = a.number - e.number;
                statistic += d * d / e.number;
                count++;
            }
        }
    }
}
