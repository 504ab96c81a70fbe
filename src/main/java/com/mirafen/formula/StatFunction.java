/*
 * Evaluates a group of spreadsheet statistics and matrix functions: least-squares regression and
 * its predictions, rank, percent rank, probability over a range, mode, median, trimmed mean,
 * percentiles, quartiles, transpose, determinant, inverse and matrix product. The other functions
 * of the group are handed to handler objects that are created on first use and cached in the
 * EvalContext. Each branch computed here reads its arguments from args starting at offset and
 * leaves its result or error in args[offset], often reusing that cell's grid as workspace. The
 * prediction branch calls evaluate again with the opcode field swapped. gaussJordan keeps its
 * pivot bookkeeping in arrays stored on the context.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.distribution.DoubleCodec;

/**
 * Implements statistical and matrix functions.
 * Each instance is bound to one function id and an opcode; the opcode selects
 * the branch in the evaluate methods. Some functions are computed here, others
 * are handed to a dedicated handler kept in the calculation context.
 */
public class StatFunction extends BaseFunction {
    /* Opcode selecting the function inside this group */
    byte opcode;

    /**
     * Registers all functions handled by this class with their opcodes.
     */
    StatFunction() {
        // Each entry ties a function code to an opcode, and opcode values repeat across entries:
        // codes 49 and 311 both carry 0, and codes 50 and 315 both carry 1. An opcode only picks a
        // branch inside whichever evaluate method the function is called through. Every plain
        // entry gets flags 4128.
        new StatFunction((short) 49, (byte) 0).flags = 4128;
        new StatFunction((short) 311, (byte) 0).flags = 4128;
        new StatFunction((short) 315, (byte) 1).flags = 4128;
        new StatFunction((short) 309, (byte) 2).flags = 4128;
        new StatFunction((short) 314, (byte) 3).flags = 4128;
        new StatFunction((short) 307, (byte) 4).flags = 4128;
        new StatFunction((short) 308, (byte) 5).flags = 4128;
        new StatFunction((short) 312, (byte) 6).flags = 4128;
        new StatFunction((short) 313, (byte) 7).flags = 4128;
        new StatFunction((short) 325, (byte) 8).flags = 4128;
        new StatFunction((short) 326, (byte) 9).flags = 4128;
        new StatFunction((short) 331, (byte) 10).flags = 4128;
        new StatFunction((short) 328, (byte) 11).flags = 4128;
        // Code 329 takes opcode 21, out of sequence with its neighbours; in evaluate, 21 is the
        // percent-rank branch.
        new StatFunction((short) 329, (byte) 21).flags = 4128;
        new StatFunction((short) 327, (byte) 12).flags = 4128;
        new StatFunction((short) 252, (byte) 13).flags = 4128;
        new StatFunction((short) 50, (byte) 1).flags = 4128;
        new StatFunction((short) 51, (byte) 2).flags = 4128;
        new StatFunction((short) 52, (byte) 3).flags = 4128;
        new StatFunction((short) 216, (byte) 4).flags = 4128;
        new StatFunction((short) 317, (byte) 5).flags = 4128;
        new StatFunction((short) 330, (byte) 6).flags = 4128;
        new StatFunction((short) 319, (byte) 7).flags = 4128;
        new StatFunction((short) 320, (byte) 8).flags = 4128;
        new StatFunction((short) 322, (byte) 9).flags = 4128;
        new StatFunction((short) 323, (byte) 10).flags = 4128;
        new StatFunction((short) 227, (byte) 11).flags = 4128;
        // The entries kept in local variables are the ones that also need valueFlags: each gets
        // flags 4144 instead of 4128, and valueFlags 16.
        StatFunction maxa = new StatFunction((short) 362, (byte) 12);
        maxa.flags = 4144;
        maxa.valueFlags = 16;
        StatFunction mina = new StatFunction((short) 363, (byte) 13);
        mina.flags = 4144;
        mina.valueFlags = 16;
        new StatFunction((short) 269, (byte) 14).flags = 4128;
        new StatFunction((short) 318, (byte) 15).flags = 4128;
        StatFunction averagea = new StatFunction((short) 361, (byte) 16);
        averagea.flags = 4144;
        averagea.valueFlags = 16;
        StatFunction stdevpa = new StatFunction((short) 364, (byte) 17);
        stdevpa.flags = 4144;
        stdevpa.valueFlags = 16;
        StatFunction stdeva = new StatFunction((short) 366, (byte) 18);
        stdeva.flags = 4144;
        stdeva.valueFlags = 16;
        StatFunction varpa = new StatFunction((short) 365, (byte) 19);
        varpa.flags = 4144;
        varpa.valueFlags = 16;
        StatFunction vara = new StatFunction((short) 367, (byte) 20);
        vara.flags = 4144;
        vara.valueFlags = 16;
        // Codes 83, 163, 164 and 165 take opcodes 14 to 17, which in evaluateArray are transpose,
        // determinant, inverse and matrix product.
        new StatFunction((short) 83, (byte) 14).flags = 4128;
        new StatFunction((short) 163, (byte) 15).flags = 4128;
        new StatFunction((short) 164, (byte) 16).flags = 4128;
        new StatFunction((short) 165, (byte) 17).flags = 4128;
        // Codes 303 to 305 take opcodes 20, 19 and 18, in reverse order.
        new StatFunction((short) 303, (byte) 20).flags = 4128;
        new StatFunction((short) 304, (byte) 19).flags = 4128;
        new StatFunction((short) 305, (byte) 18).flags = 4128;
        // LINEST, TREND, LOGEST, GROWTH, FREQUENCY and the matrix functions take their arguments as
        // arrays, as SUMPRODUCT does: the operators and calls in them work element by element
        for (short code : new short[] {49, 50, 51, 52, 252, 83, 163, 164, 165})
            for (int i = 1; i <= 4; i++)
                registry.byCode[code].markRefArg(i);
        // MEDIAN, AVEDEV, DEVSQ, GEOMEAN, HARMEAN, KURT, SKEW, MODE and the ...A functions take every argument as a
        // range or array; the functions of two arrays take both, FORECAST its second and third, TRIMMEAN its
        // first, and PERCENTRANK and RANK their list and their number, which may be a range of numbers to rank
        for (short code : new short[] {227, 269, 318, 319, 320, 322, 323, 330, 361, 362, 363, 364, 365, 366, 367})
            for (int i = 1; i <= 30; i++)
                registry.byCode[code].markRefArg(i);
        // For these codes only the first two arguments, the pair of ranges or arrays they work on,
        // are marked; any later argument is left unmarked.
        for (short code : new short[] {303, 304, 305, 307, 308, 311, 312, 313, 314, 315, 317}) {
            registry.byCode[code].markRefArg(1);
            registry.byCode[code].markRefArg(2);
        }
        registry.byCode[309].markRefArg(2);
        registry.byCode[309].markRefArg(3);
        registry.byCode[329].markRefArg(1);
        registry.byCode[329].markRefArg(2);
        registry.byCode[331].markRefArg(1);
        // Code 216 marks its first two arguments, the number and the list; its third argument, the
        // sort order in evaluate's rank branch, stays unmarked.
        registry.byCode[216].markRefArg(1);
        registry.byCode[216].markRefArg(2);
    }

    /**
     * The function code goes to BaseFunction's constructor; flags and valueFlags are set by the
     * caller afterwards, as the no-argument constructor does.
     */
    public StatFunction(short fn, byte subOpcode) {
        super(fn);
        opcode = subOpcode;
    }

    /*
     * Handles the functions with a variable number of arguments.
     * Arguments are passed as an array together with an array index to save
     * creating an extra array copy in the subfunction.
     */
    @Override
    public void evaluate(EvalContext ctx, Cell[] args, int offset, int nargs) {
        // Cases 2 and 3 set this and fall through into cases 0 and 1, which then work on ln(y) and
        // turn their results back with exp or pow.
        boolean logarithmic = false;
        // Breaking to this label leaves the whole switch from inside nested loops, which a plain
        // break there cannot do.
        done:
        switch (opcode) {
            case 2:
                logarithmic = true;
                // fall through
            case 0: {
                // linear (or logarithmic) least squares regression
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                Cell arg2 = args[offset + 2];
                Cell arg3 = args[offset + 3];
                // The y argument becomes a grid first, and that grid is the workspace for the
                // whole branch: y values in row 0, a saved copy in row 2, and later the
                // coefficients and statistics.
                arg0.toGrid();
                // A const or stats argument that is given must satisfy isPresent with one of the
                // two flag pairs; if one does not, the branch does nothing more.
                if ((nargs < 3 || arg2.isPresent(ctx, true, true) || arg2.isPresent(ctx, false, false))
                        && (nargs < 4 || arg3.isPresent(ctx, true, true) || arg3.isPresent(ctx, false, false))) {
                    CellGrid grid = arg0.grid;
                    int yRows = grid.getRowCount();
                    int yCols = grid.getColumnCount();
                    // Widening to three rows of yRows*yCols cells makes room for every y value in
                    // one row; for example, a 4 by 2 range needs 8 cells per row.
                    grid.setSize(3, yCols * yRows);
                    int count;
                    // A range with several rows is copied into row 0 in row-major order at index
                    // col + row*yCols, so a 2 by 2 range a b / c d becomes a b c d. A single-row
                    // range is already laid out that way.
                    if (yRows > 1) {
                        count = yRows;
                        CellValue[][] cells = grid.cells;
                        grid.setSize(3, yCols * count);
                        CellValue[] firstRow = grid.getRow(0);
                        /* flatten the y values into the first row */
                        for (int col = 0; col < yCols; col++) {
                            for (int row = 0; row < count; row++) {
                                firstRow[col + row * yCols].copyFrom(grid.getCell(row, col));
                            }
                        }
                    } else {
                        count = yCols;
                    }
                    /* keep a copy of the y values in row 2 */
                    CellValue[] yRow = grid.cells[0];
                    CellValue[] yBackup = grid.cells[2];
                    int remaining = yCols * yRows;
                    while (remaining-- > 0) {
                        yBackup[remaining].copyFrom(yRow[remaining]);
                    }
                    Object o = null;
                    CellGrid xGrid;
                    int xCols;
                    // A missing or empty known-x argument falls to the default sequence below.
                    if (nargs >= 2 && !arg1.isEmptyCell()) {
                        if (!arg1.toGrid()) {
                            setError(arg0, 3);
                            break;
                        }
                        xGrid = arg1.grid;
                        int xRows = xGrid.getRowCount();
                        xCols = xGrid.getColumnCount();
                        // Shape rules: a 2-D y needs as many x cells in total, a column of y needs
                        // as many x rows, and a row of y needs as many x columns; otherwise error
                        // 4. A 5 by 1 y with a 5 by 3 x passes and gives three regressors.
                        if (yCols > 1 && yRows > 1 && xCols * xRows != yCols * yRows || yCols == 1 && yRows != xRows
                                || yRows == 1 && yCols != xCols) {
                            setError(arg0, 4);
                            break;
                        }
                        // A 2-D y with several x columns, or a y row with a single x row, has its
                        // x cells laid into column 0 in row-major order. The target row col +
                        // row*xCols is never below the source row, so walking from the last cell
                        // backwards reads every source cell before its slot in column 0 is
                        // written. Example: x a b / c d becomes the column a, b, c, d.
                        if (yCols > 1 && yRows > 1 && xCols > 1 || yCols > 1 && yRows == 1 && xRows == 1) {
                            /* rearrange the x values into a single column */
                            xGrid.setSize(xRows * xCols, 1);
                            for (int row = xRows - 1; row >= 0; row--) {
                                for (int col = xCols - 1; col >= 0; col--) {
                                    xGrid.getCell(col + row * xCols, 0).copyFrom(xGrid.getCell(row, col));
                                }
                            }
                            int xCount = xRows * xCols;
                            // The laid-out x now counts as a single regressor column.
                            xCols = 1;
                        }
                    } else {
                        /* default x values are 1, 2, 3, ... */
                        xCols = 1;
                        // The default x values fill column 0 so that row i holds i + 1; the later
                        // loops read only the first count rows.
                        xGrid = arg1.allocate(count * yCols, 1);
                        CellValue[][] xCells = xGrid.cells;
                        for (int index = count * yCols; index > 0; index--) {
                            xCells[index - 1][0].setInt(index);
                        }
                    }
                    // After this step, count equals the number of y cells for every shape: a row
                    // already had count = yCols, a column has yCols = 1, and a 2-D range becomes
                    // yRows*yCols.
                    if (yRows > 1) {
                        count *= yCols;
                    }
                    /* const argument: false forces the regression through the origin */
                    boolean regression = nargs < 3 || arg2.number == 1.0;
                    /* stats argument: true requests the additional statistics */
                    boolean stats = nargs >= 4 && arg3.number == 1.0;
                    // A column of 1.0 appended to the design matrix gives the intercept its own
                    // coefficient, which therefore comes last; one x column becomes two.
                    if (regression) {
                        xGrid.setSize(count, xCols + 1);
                        for (int row = 0; row < count; row++) {
                            xGrid.getCell(row, xCols).setNumber(1.0);
                        }
                        xCols++;
                    }
                    // Rows past the design matrix are reserved. Row count is read as the pivot
                    // values, rows count+1 to count+xCols are read from inverseStart in the
                    // statistics, and a copy of the x rows starts at copyStart. With count 5 and
                    // xCols 2 the copies start at row 9. Growing and then shrinking keeps those
                    // cells allocated while the grid reports count rows, and the later getRow
                    // calls reach them.
                    int copyStart = count + xCols + 2;
                    xGrid.setSize(copyStart + count, xCols);
                    xGrid.setSize(count, xCols);
                    // Each y is read from the saved row 2, and each x cell is checked and copied
                    // to the rows from copyStart; any non-numeric value ends the branch with error
                    // 3.
                    for (int row = 0; row < count; row++) {
                        CellValue y = grid.getCell(2, row);
                        if (!y.isNumber()) {
                            setError(arg0, 3);
                            break done;
                        }
                        if (logarithmic) {
                            // ln is undefined for zero or negative y, so a y of 0 gives error 6.
                            // Otherwise y is replaced by its logarithm in row 2, which the
                            // statistics below then use.
                            if (y.number <= 0.0) {
                                setError(arg0, 6);
                                break done;
                            }
                            y.number = Math.log(y.number);
                        }
                        CellValue[] xRow = xGrid.getRow(row);
                        CellValue[] copyRow = xGrid.getRow(row + copyStart);
                        for (int col = 0; col < xCols; col++) {
                            if (!xRow[col].isNumber()) {
                                setError(arg0, 3);
                                break done;
                            }
                            copyRow[col].copyFrom(xRow[col]);
                        }
                    }
                    // A nonzero result from DoubleCodec.checkSingular ends the branch with error 6
                    // before any coefficients are produced.
                    if (DoubleCodec.checkSingular(xGrid) != 0) {
                        setError(arg0, 6);
                        break;
                    }
                    // maxPivot is the largest magnitude among the xCols pivot values read from row
                    // count; with a largest value of 4.0 the threshold below is 4e-12. Pivots set
                    // to zero are skipped in the standard-error sums further down.
                    double maxPivot = 0.0;
                    CellValue[] pivots = xGrid.getRow(count);
                    for (int col = 0; col < xCols; col++) {
                        double abs = Math.abs(pivots[col].number);
                        if (abs > maxPivot) {
                            maxPivot = abs;
                        }
                    }
                    /* make values that are tiny relative to the largest one zero */
                    double threshold = maxPivot * 1e-12;
                    for (int col = 0; col < xCols; col++) {
                        if (Math.abs(pivots[col].number) < threshold) {
                            pivots[col].number = 0.0;
                        }
                    }
                    // invertInto writes its results into grid. Row 0 is then read as the
                    // coefficients, one per design column, with the intercept column last until
                    // the reordering below.
                    DoubleCodec.invertInto(xGrid, grid);
                    /* only the regression coefficients are returned */
                    if (!stats) {
                        if (!regression) {
                            xCols++;
                        }
                        grid.setSize(1, xCols);
                        if (!regression) {
                            grid.getCell(0, xCols - 1).setNumber(0.0);
                        }
                        CellValue[] coefficients = grid.getRow(0);
                        // The slopes (all cells but the last) are reversed while the constant
                        // stays last, so b1 b2 b3 c becomes b3 b2 b1 c. For a fit through the
                        // origin xCols was raised first, so every slope is reversed and the added
                        // 0 stays last.
                        int left = 0;
                        for (int right = xCols - 2; left < right; right--, left++) {
                            CellValue tmp = coefficients[right];
                            coefficients[right] = coefficients[left];
                            coefficients[left] = tmp;
                        }
                        // exp turns the fitted ln values back into bases and a constant; a
                        // ln-slope of 0.693 gives about 2, so each step of 1 in x doubles the
                        // estimate.
                        if (logarithmic) {
                            for (int col = 0; col < xCols; col++) {
                                CellValue cell = grid.getCell(0, col);
                                cell.number = Math.exp(cell.number);
                            }
                        }
                        break;
                    }
                    // The statistics path re-estimates every y from the saved x copies and the
                    // coefficients in row 0, which are still in design order. It accumulates the
                    // sums of y, of y squared and of the squared residuals.
                    double sumYEstimate = 0.0;
                    double sumEstimate = 0.0;
                    double sumY = 0.0;
                    double sumY2 = 0.0;
                    double sumEstimate2 = 0.0;
                    double residualSquares = 0.0;
                    CellValue[] yValues = grid.getRow(2);
                    CellValue[] coefficients = grid.getRow(0);
                    for (int row = 0; row < count; row++) {
                        double estimate = 0.0;
                        double y = yValues[row].number;
                        CellValue[] xRow = xGrid.getRow(copyStart + row);
                        for (int col = 0; col < xCols; col++) {
                            estimate += xRow[col].number * coefficients[col].number;
                        }
                        sumYEstimate += y * estimate;
                        sumY += y;
                        sumY2 += y * y;
                        sumEstimate += estimate;
                        sumEstimate2 += estimate * estimate;
                        double residual = y - estimate;
                        residualSquares += residual * residual;
                    }
                    // grid becomes five rows of xCols cells: row 0 holds the coefficients and row
                    // 1 their standard errors. Row 2 holds r squared and the standard error of y,
                    // row 3 the F statistic and the degrees of freedom, and row 4 the regression
                    // and residual sums of squares.
                    grid.setSize(5, xCols);
                    int inverseStart = count + 1;
                    // The first xCols rows of xGrid are refilled with a symmetric matrix; their
                    // design values are no longer read, since the copies exist. Entry (row, col)
                    // sums v[row][k]*v[col][k]/pivot[k]^2 over the nonzero pivots, where v is the
                    // rows from inverseStart. Only the lower triangle is computed, then mirrored,
                    // and its diagonal supplies the coefficient standard errors.
                    for (int row = 0; row < xCols; row++) {
                        for (int col = 0; col <= row; col++) {
                            double sum = 0.0;
                            for (int k = 0; k < xCols; k++) {
                                if (pivots[k].number != 0.0) {
                                    sum += xGrid.getCell(inverseStart + row, k).number * xGrid.getCell(inverseStart + col, k).number
                                            / (pivots[k].number * pivots[k].number);
                                }
                            }
                            CellValue lower = xGrid.getCell(row, col);
                            xGrid.getCell(col, row).number = sum;
                            lower.number = sum;
                        }
                    }
                    // A single column is widened to two, because rows 2 to 4 always fill columns 0
                    // and 1.
                    if (xCols < 2) {
                        grid.setSize(5, 2);
                    }
                    // The residual standard error is sqrt(residualSquares / (count - xCols)). With
                    // count 5, xCols 2 and residual squares 0.6 it is sqrt(0.2), about 0.447. When
                    // count equals xCols the divisor is zero, giving Infinity or NaN.
                    double standardErrorY = Math.sqrt(residualSquares / (count - xCols));
                    grid.getCell(2, 1).setNumber(standardErrorY);
                    for (int col = 0; col < xCols; col++) {
                        // Each coefficient's standard error is the square root of the matching
                        // diagonal entry, multiplied by the standard error of y.
                        grid.getCell(1, col).setNumber(Math.sqrt(xGrid.getCell(col, col).number) * standardErrorY);
                    }
                    grid.getCell(3, 1).setInt(count - xCols);
                    // This is the total sum of squares about the mean; for y values 1, 2, 3 it is
                    // 14 - 36/3 = 2.
                    double totalSquares = sumY2 - sumY * sumY / count;
                    grid.getCell(4, 0).setNumber(totalSquares - residualSquares);
                    grid.getCell(4, 1).setNumber(residualSquares);
                    // When every y is equal, totalSquares is 0, the ratio becomes infinite or NaN,
                    // and r squared is reported as 1.
                    double r2 = 1.0 - residualSquares / totalSquares;
                    if (Double.isInfinite(r2) || Double.isNaN(r2)) {
                        r2 = 1.0;
                    }
                    grid.getCell(2, 0).setNumber(r2);
                    /* with a perfect fit the F statistic is undefined */
                    if (Math.abs(1.0 - r2) > 1e-12) {
                        grid.getCell(3, 0).setNumber(r2 / (xCols - (regression ? 1 : 0)) / ((1.0 - r2) / (count - xCols)));
                    } else {
                        grid.getCell(3, 0).setErrorValue((short) 6);
                    }
                    // A fit through the origin gets a constant of 0 appended, with error 7 in
                    // place of its standard error.
                    if (!regression) {
                        xCols++;
                        grid.setSize(5, xCols);
                        grid.getCell(0, xCols - 1).setNumber(0.0);
                        grid.getCell(1, xCols - 1).setErrorValue((short) 7);
                    }
                    // Both rows are reversed together, as in the plain path, so each standard
                    // error stays under its own coefficient.
                    CellValue[] coefficientRow = grid.getRow(0);
                    CellValue[] standardErrorRow = grid.getRow(1);
                    int left = 0;
                    for (int right = xCols - 2; left < right; right--, left++) {
                        CellValue tmp = coefficientRow[right];
                        coefficientRow[right] = coefficientRow[left];
                        coefficientRow[left] = tmp;
                        CellValue tmpError = standardErrorRow[right];
                        standardErrorRow[right] = standardErrorRow[left];
                        standardErrorRow[left] = tmpError;
                    }
                    if (logarithmic) {
                        for (int col = 0; col < xCols; col++) {
                            CellValue cell = grid.getCell(0, col);
                            cell.number = Math.exp(cell.number);
                        }
                    }
                    // Rows 2 to 4 carry only two values each, so their cells from column 2 on are
                    // filled with error 7.
                    for (int col = 2; col < xCols; col++) {
                        grid.getCell(2, col).setErrorValue((short) 7);
                        grid.getCell(3, col).setErrorValue((short) 7);
                        grid.getCell(4, col).setErrorValue((short) 7);
                    }
                }
                break;
            }
            case 3:
                logarithmic = true;
                // fall through
            case 1: {
                // values predicted by the (logarithmic) regression
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                Cell arg2 = args[offset + 2];
                Cell arg3 = args[offset + 3];
                // The y values must convert to a grid and any given const argument must pass
                // isPresent; otherwise the branch does nothing.
                if (arg0.toGrid() && (nargs < 4 || arg3.isPresent(ctx, true, true) || arg3.isPresent(ctx, false, false))) {
                    CellGrid yGrid = arg0.grid;
                    int yRows = yGrid.getRowCount();
                    int yCols = yGrid.getColumnCount();
                    int xRows = 0;
                    int xCols = 0;
                    // An empty or missing known-x argument leaves xRows at 0, which selects the
                    // default below.
                    if (nargs >= 2 && !arg1.isEmptyCell()) {
                        if (!arg1.toGrid()) {
                            break;
                        }
                        xRows = arg1.grid.getRowCount();
                        xCols = arg1.grid.getColumnCount();
                    }
                    CellGrid xGrid = arg1.grid;
                    if (xRows == 0) {
                        /* default x values are 1, 2, 3, ... */
                        xGrid = arg1.allocate(yRows, yCols);
                        for (int row = 0; row < yRows; row++) {
                            CellValue[] xRow = xGrid.getRow(row);
                            for (int col = 0; col < yCols; col++) {
                                xRow[col].setInt(row * yCols + col + 1);
                            }
                        }
                        xRows = yRows;
                        xCols = yCols;
                    }
                    int newRows = 0;
                    int newCols = 0;
                    if (nargs >= 3 && !arg2.isEmptyCell()) {
                        if (!arg2.toGrid()) {
                            break;
                        }
                        newRows = arg2.grid.getRowCount();
                        newCols = arg2.grid.getColumnCount();
                    }
                    if (newRows == 0) {
                        /* default new x values are the known x values */
                        CellGrid copy = arg2.allocate(xRows, xCols);
                        for (int row = 0; row < xRows; row++) {
                            CellValue[] copyRow = copy.getRow(row);
                            CellValue[] xRow = xGrid.getRow(row);
                            for (int col = 0; col < xCols; col++) {
                                copyRow[col].copyFrom(xRow[col]);
                            }
                        }
                        newRows = xRows;
                        newCols = xCols;
                    }
                    CellGrid newX = arg2.grid;
                    // A y row needs new x with as many rows as the known x, and known x as wide as
                    // y. A y column needs new x as wide as the known x, and known x as tall as y.
                    // A 2-D y needs as many x cells as y cells, and any mismatch gives error 4.
                    if (yRows == 1 && (newRows != xRows || xCols != yCols) || yCols == 1 && (newCols != xCols || xRows != yRows)
                            || yRows > 1 && yCols > 1 && yCols * yRows != xCols * xRows) {
                        setError(arg0, 4);
                        break;
                    }
                    // Every new x value must be a number, else error 6.
                    for (int row = 0; row < newRows; row++) {
                        CellValue[] newRow = newX.getRow(row);
                        for (int col = 0; col < newCols; col++) {
                            if (!newRow[col].isNumber()) {
                                setError(arg0, 6);
                                break done;
                            }
                        }
                    }
                    // newX keeps the new-x grid, so arg2 can be cleared and reused. With four
                    // arguments the const value moves into slot three as a boolean and nargs
                    // becomes 3; with three arguments nargs becomes 2. The regression call then
                    // sees only y, x and any const.
                    arg2.grid = null;
                    arg2.clear();
                    if (nargs == 4) {
                        arg2.setBoolean(arg3.number != 0.0);
                        nargs = 3;
                    } else if (nargs == 3) {
                        nargs = 2;
                    }
                    /* compute the coefficients with the matching regression */
                    byte savedOpcode = opcode;
                    opcode = (byte) (logarithmic ? 2 : 0);
                    evaluate(ctx, args, offset, nargs);
                    opcode = savedOpcode;
                    // The prediction runs only if the regression left no error in arg0 and none in
                    // the first cell of its result grid.
                    if (!arg0.isError() && (!arg0.hasResultGrid() || !arg0.getResultGrid().getCell(0, 0).isError())) {
                        // The coefficient grid is handed to arg1 and arg0 takes over arg1's old
                        // grid before allocate, so building the result cannot overwrite the
                        // coefficients still being read.
                        CellGrid coefficientGrid = arg0.grid;
                        arg0.grid = arg1.grid;
                        arg1.grid = coefficientGrid;
                        // The result shape is one row of newCols for a y row, newRows by 1 for a y
                        // column, and the full new-x shape for a 2-D y.
                        int outRows = yRows != 1 ? newRows : 1;
                        int outCols = yCols != 1 ? newCols : 1;
                        CellGrid result = arg0.allocate(outRows, outCols);
                        boolean twoDimensional = yRows > 1 && yCols > 1;
                        CellValue[] coefficients = coefficientGrid.getRow(0);
                        // last is the index of the constant. The regression reversed the slopes,
                        // so the k-th x column pairs with coefficients[last - (k + 1)]: with m2 m1
                        // b, k = 0 takes m1 and k = 1 takes m2.
                        int last = coefficientGrid.getColumnCount() - 1;
                        for (int row = 0; row < outRows; row++) {
                            for (int col = 0; col < outCols; col++) {
                                double sum = 0.0;
                                double estimate;
                                if (logarithmic) {
                                    double product = 1.0;
                                    if (twoDimensional) {
                                        // A 2-D y has a single slope, so each new x cell is used
                                        // on its own: b * m^x for the logarithmic form here, and
                                        // m*x + b in the linear form below.
                                        estimate = Math.pow(coefficients[0].number, newX.getCell(row, col).number) * coefficients[1].number;
                                    } else {
                                        // For a y column the new x values are read across a row,
                                        // one x column per slope; for a y row they are read down a
                                        // column.
                                        if (yCols == 1) {
                                            for (int k = 0; k < last; k++) {
                                                product *= Math.pow(coefficients[last - (k + 1)].number, newX.getCell(row, k).number);
                                            }
                                        } else {
                                            for (int k = 0; k < last; k++) {
                                                product *= Math.pow(coefficients[last - (k + 1)].number, newX.getCell(k, col).number);
                                            }
                                        }
                                        estimate = product * coefficients[last].number;
                                    }
                                } else if (twoDimensional) {
                                    estimate = coefficients[0].number * newX.getCell(row, col).number + coefficients[1].number;
                                } else {
                                    if (yCols == 1) {
                                        for (int k = 0; k < last; k++) {
                                            sum += coefficients[last - (k + 1)].number * newX.getCell(row, k).number;
                                        }
                                    } else {
                                        for (int k = 0; k < last; k++) {
                                            sum += coefficients[last - (k + 1)].number * newX.getCell(k, col).number;
                                        }
                                    }
                                    estimate = sum + coefficients[last].number;
                                }
                                result.getCell(row, col).setNumber(estimate);
                            }
                        }
                    }
                }
                break;
            }
            case 4: {
                // rank of a number in a list
                if (ctx.collector == null) {
                    ctx.collector = new ValueCollector();
                }
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                Cell arg2 = args[offset + 2];
                // The order defaults to descending and any nonzero order makes it ascending; an
                // order that does not convert ends the call through ctx.fail.
                boolean ascending = false;
                if (nargs == 3) {
                    if (!arg2.toNumber(ctx)) {
                        ctx.fail(nargs);
                        break;
                    }
                    ascending = arg2.number != 0.0;
                }
                // arg1 is cleared because collectFrom, called at offset + 1, gathers the list's
                // numbers into arg1: row 0 of its grid receives them, and the collector's count
                // says how many there are.
                arg1.clear();
                boolean isRange = arg0.isAreaReference() || arg0.isArray();
                CellGrid numbers = null;
                // A single number is converted in place in arg0, and a failed conversion ends the
                // call through ctx.fail.
                if (!isRange && !arg0.toNumber(ctx)) {
                    if (!arg0.toNumber(ctx)) {
                        ctx.fail(nargs);
                        break;
                    }
                } else if (isRange) {
                    // Ranks are written into the numbers' grid: a range's cells are read into a new
                    // grid, and an array constant's grid is copied (ensureGrid), so the formula's
                    // constant stays as typed.
                    arg0.toGrid();
                    if (arg0.isRange()) {
                        if (arg0.sourceGrid == arg0.grid || arg0.grid == null) {
                            arg0.grid = new CellGrid();
                        }
                        arg0.grid.assign(arg0.sourceGrid);
                    }
                    numbers = arg0.grid;
                    for (int row = 0; row < numbers.getRowCount(); row++) {
                        for (int col = 0; col < numbers.getColumnCount(); col++) {
                            // Each cell of the numbers to rank must parse as a number, else error
                            // 6; the ranks later replace these values in the same grid.
                            if (!numbers.getCell(row, col).parse(ctx.engine.host)) {
                                arg0.setErrorValue((short) 6);
                                break done;
                            }
                        }
                    }
                    arg0.type = 10;
                } else if (!arg0.isNumber()) {
                    arg0.setErrorValue((short) 7);
                    break;
                }
                ((ValueCollector) ctx.collector).collectFrom(ctx, args, offset + 1, 1);
                if (arg1.isError()) {
                    arg0.setErrorValue((short) (int) arg1.number);
                    break;
                }
                int count = ((ValueCollector) ctx.collector).count;
                if (count > 0) {
                    CellValue[] sorted = arg1.grid.getRow(0);
                    // The third argument of sort is !ascending, so the default descending order
                    // passes true.
                    sort(sorted, count, !ascending);
                    int row = 0;
                    while (true) {
                        if (isRange && row >= numbers.getRowCount()) {
                            break;
                        }
                        // For a single number the column loop has no bound: its first pass writes
                        // arg0 and leaves the switch. For a range, every cell is replaced by its
                        // rank or by error 7, and the loop ends after the last row.
                        for (int col = 0; !isRange || col < numbers.getColumnCount(); col++) {
                            CellValue target = isRange ? numbers.getCell(row, col) : arg0;
                            double number = target.number;
                            int position;
                            // The rank is the first sorted position holding an equal value, plus
                            // one, so equal numbers share a rank. Two copies at sorted positions 1
                            // and 2 both rank 2, and the next value ranks 4.
                            for (position = 0; position < count && sorted[position].number != number; position++) {}
                            // A number that is absent from the list gets error 7.
                            if (position >= count) {
                                target.setErrorValue((short) 7);
                                if (!isRange) {
                                    break done;
                                }
                            } else {
                                target.setInt(position + 1);
                                if (!isRange) {
                                    break done;
                                }
                            }
                        }
                        row++;
                    }
                    break;
                }
                // An empty list gives arg1's error when there is one, otherwise error 3.
                if (arg1.isError()) {
                    arg0.setErrorValue((short) (int) arg1.number);
                    break;
                }
                arg0.setErrorValue((short) 3);
                break;
            }
            case 5: {
                // probability that values lie between a lower and an upper limit
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                Cell arg2 = args[offset + 2];
                Cell arg3 = args[offset + 3];
                // The x values and probabilities become grids and the limits become numbers; if
                // any conversion fails, ctx.failAt ends the call.
                if (arg0.toGrid() && arg1.toGrid() && arg2.toNumber(ctx) && (nargs < 4 || arg3.toNumber(ctx))) {
                    CellGrid xGrid = arg0.grid;
                    CellGrid probabilityGrid = arg1.grid;
                    int xRows = xGrid.getRowCount();
                    int probabilityRows = probabilityGrid.getRowCount();
                    int xCols = xGrid.getColumnCount();
                    int probabilityCols = probabilityGrid.getColumnCount();
                    // Only the cell counts must agree, not the shapes. A 2 by 3 x pairs with a 3
                    // by 2 or a 1 by 6 probability range, matched cell by cell in row-major order.
                    if (xRows * xCols != probabilityRows * probabilityCols) {
                        arg0.setErrorValue((short) 7);
                        break;
                    }
                    double lower = arg2.number;
                    // Without an upper limit it equals the lower one, so the result is the
                    // probability of exactly that value.
                    double upper = nargs != 4 ? arg2.number : arg3.number;
                    int xRow = 0;
                    int xCol = 0;
                    int probabilityRow = 0;
                    int probabilityCol = 0;
                    double total = 0.0;
                    double inRange = 0.0;
                    while (true) {
                        CellValue x = xGrid.getCell(xRow, xCol);
                        CellValue probability = probabilityGrid.getCell(probabilityRow, probabilityCol);
                        // Any non-numeric cell, or a probability outside (0, 1], stops the walk
                        // and gives error 6 below; a probability of 0 counts as outside.
                        if (!x.isNumber() || !probability.isNumber() || probability.number <= 0.0 || probability.number > 1.0) {
                            break;
                        }
                        double p = probabilityGrid.getCell(probabilityRow, probabilityCol).number;
                        total += p;
                        double value = x.number;
                        if (value >= lower && value <= upper) {
                            inRange += p;
                        }
                        // The walk ends when the x grid is exhausted; the probability cursor
                        // advances in step, wrapping at its own width.
                        if (++xCol >= xCols) {
                            xCol = 0;
                            if (++xRow >= xRows) {
                                /* the probabilities must sum to 1 within a small tolerance */
                                if (!(total < 0.99999999999999) && !(total > 1.00000000000001)) {
                                    arg0.setNumber(inRange);
                                    break done;
                                }
                                arg0.setErrorValue((short) 6);
                                break done;
                            }
                        }
                        if (++probabilityCol >= probabilityCols) {
                            probabilityCol = 0;
                            probabilityRow++;
                        }
                    }
                    arg0.setErrorValue((short) 6);
                    break;
                }
                ctx.failAt(nargs, offset);
                break;
            }
            case 6: {
                // most frequent value; ties resolve to the one appearing first
                if (ctx.modeCollector == null) {
                    ctx.modeCollector = new ModeValueCollector();
                }
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                ((ModeValueCollector) ctx.modeCollector).collectValues(ctx, args, offset, nargs);
                if (arg0.isError()) {
                    break;
                }
                int count = arg0.grid.getColumnCount();
                if (count > 0) {
                    // A copy in arg1 is sorted, so arg0 keeps the collected order that the
                    // tie-break below searches.
                    arg1.ensureGrid().assign(arg0.grid);
                    CellValue[] sorted = arg1.grid.getRow(0);
                    sort(sorted, count, false);
                    // A single pass over the sorted values measures runs of equal neighbours.
                    // maxRun is the longest run and starts at 1, so a value must repeat to count;
                    // modeCount counts the values whose run reaches it. Sorted 1 2 2 3 3 gives
                    // maxRun 2 and modeCount 2.
                    int modeCount = 0;
                    int runLength = 0;
                    int maxRun = 1;
                    double mode = 0.0;
                    for (int k = 0; k < count; k++) {
                        if (k != 0 && sorted[k].number == sorted[k - 1].number) {
                            if (++runLength == maxRun) {
                                modeCount++;
                            } else if (runLength > maxRun) {
                                maxRun = runLength;
                                modeCount = 1;
                                mode = sorted[k].number;
                            }
                        } else {
                            runLength = 1;
                        }
                    }
                    // If no value repeats, maxRun stays 1 and the result is error 7.
                    if (maxRun > 1) {
                        if (modeCount == 1) {
                            arg0.setNumber(mode);
                            break;
                        }
                        // When several values share the longest run, a second pass finds each
                        // one's first index in the collected order and keeps the smallest.
                        // Collected 3 2 3 2 sorts to 2 2 3 3; 2 first appears at index 1 and 3 at
                        // index 0, so the result is 3.
                        CellValue[] original = arg0.grid.getRow(0);
                        int first = count - 1;
                        for (int k = 0; k < count; k++) {
                            if (k != 0 && sorted[k].number == mode) {
                                if (++runLength == maxRun) {
                                    for (int index = 0; index < count; index++) {
                                        if (original[index].number == mode) {
                                            if (index < first) {
                                                first = index;
                                            }
                                            break;
                                        }
                                    }
                                }
                            } else {
                                mode = sorted[k].number;
                                runLength = 1;
                            }
                        }
                        arg0.setNumber(arg0.grid.getCell(0, first).number);
                        break;
                    }
                }
                arg0.setErrorValue((short) 7);
                break;
            }
            case 7:
                // Opcodes 7 to 10 and 12 to 20 hand the call to a handler object created on first
                // use and kept in ctx, so each context reuses one instance per function.
                if (ctx.geomeanHandler == null) {
                    ctx.geomeanHandler = new GeometricMeanAggregate();
                }
                ((GeometricMeanAggregate) ctx.geomeanHandler).apply(ctx, args, offset, nargs);
                break;
            case 8:
                if (ctx.harmeanHandler == null) {
                    ctx.harmeanHandler = new HarmonicMeanAggregate();
                }
                ((HarmonicMeanAggregate) ctx.harmeanHandler).apply(ctx, args, offset, nargs);
                break;
            case 9:
                if (ctx.kurtHandler == null) {
                    ctx.kurtHandler = new KurtosisAggregate();
                }
                ((KurtosisAggregate) ctx.kurtHandler).apply(ctx, args, offset, nargs);
                break;
            case 10:
                if (ctx.skewHandler == null) {
                    ctx.skewHandler = new SkewFunction();
                }
                ((SkewFunction) ctx.skewHandler).evaluate(ctx, args, offset, nargs);
                break;
            case 11: {
                // median
                if (ctx.collector == null) {
                    ctx.collector = new ValueCollector();
                }
                Cell arg0 = args[offset];
                ((ValueCollector) ctx.collector).collectFrom(ctx, args, offset, nargs);
                if (!arg0.isError()) {
                    int count = arg0.grid.getColumnCount();
                    if (count > 0) {
                        sort(arg0.grid.getRow(0), count, false);
                        // An odd count takes the middle cell, for example index 2 of 5 values. An
                        // even count averages indices count/2 - 1 and count/2, for example 1 and 2
                        // of 4 values.
                        if ((count & 1) == 1) {
                            arg0.setNumber(arg0.grid.getCell(0, count / 2).number);
                            break;
                        }
                        int middle = count / 2;
                        arg0.setNumber((arg0.grid.getCell(0, middle).number + arg0.grid.getCell(0, middle - 1).number) / 2.0);
                        break;
                    }
                    // If there are no numbers at all, the result is error 6 unless the collector
                    // already set an error.
                    if (!arg0.isError()) {
                        arg0.setErrorValue((short) 6);
                    }
                }
                break;
            }
            case 12:
                if (ctx.maxaHandler == null) {
                    ctx.maxaHandler = new MaxAggregate();
                }
                ((MaxAggregate) ctx.maxaHandler).accumulateRange(ctx, args, offset, nargs);
                break;
            case 13:
                if (ctx.minaHandler == null) {
                    ctx.minaHandler = new MinFunction();
                }
                ((MinFunction) ctx.minaHandler).calculate(ctx, args, offset, nargs);
                break;
            case 14:
                if (ctx.avedevHandler == null) {
                    ctx.avedevHandler = new AvedevFunction();
                }
                ((AvedevFunction) ctx.avedevHandler).evaluate(ctx, args, offset, nargs);
                break;
            case 15:
                if (ctx.devsqHandler == null) {
                    ctx.devsqHandler = new VarianceFunction();
                }
                ((VarianceFunction) ctx.devsqHandler).evaluate(ctx, args, offset, nargs);
                break;
            case 16:
                if (ctx.averageaHandler == null) {
                    ctx.averageaHandler = new Average();
                }
                ((Average) ctx.averageaHandler).accumulateRange(ctx, args, offset, nargs);
                break;
            case 17:
                if (ctx.stdevpaHandler == null) {
                    ctx.stdevpaHandler = new PopulationStdDevAccumulator();
                }
                ((PopulationStdDevAccumulator) ctx.stdevpaHandler).apply(ctx, args, offset, nargs);
                break;
            case 18:
                if (ctx.stdevaHandler == null) {
                    ctx.stdevaHandler = new SampleStdDevAccumulator();
                }
                ((SampleStdDevAccumulator) ctx.stdevaHandler).apply(ctx, args, offset, nargs);
                break;
            case 19:
                if (ctx.varpaHandler == null) {
                    ctx.varpaHandler = new PopulationVarianceAccumulator();
                }
                ((PopulationVarianceAccumulator) ctx.varpaHandler).accumulateRange(ctx, args, offset, nargs);
                break;
            case 20:
                if (ctx.varaHandler == null) {
                    ctx.varaHandler = new SampleVarianceAccumulator();
                }
                ((SampleVarianceAccumulator) ctx.varaHandler).accumulateRange(ctx, args, offset, nargs);
                break;
            case 21: {
                // percentage rank of a value in a list
                if (ctx.collector == null) {
                    ctx.collector = new ValueCollector();
                }
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                Cell arg2 = args[offset + 2];
                // Significance defaults to 3 digits. A given value is truncated toward zero, so
                // 2.9 counts as 2, and an empty third argument keeps the default.
                int significance = 3;
                if (nargs == 3) {
                    arg2.resolve(ctx);
                    if (!arg2.isEmpty()) {
                        if (!arg2.toNumber(ctx)) {
                            arg0.setErrorValue((short) 3);
                            break;
                        }
                        significance = (int) arg2.number;
                    }
                }
                // arg0 is cleared because the list is collected into it below; the value to rank
                // is arg1, converted in place when it is a single value.
                arg0.clear();
                boolean isRange = arg1.isAreaReference() || arg1.isArray();
                if (!isRange && !arg1.toNumber(ctx)) {
                    arg0.setErrorValue((short) 3);
                    break;
                }
                CellGrid numbers = null;
                if (isRange) {
                    // as for RANK: fractions are written into a new grid of the range's cells or a copy of the array's
                    arg1.toGrid();
                    if (arg1.isRange()) {
                        if (arg1.sourceGrid == arg1.grid || arg1.grid == null) {
                            arg1.grid = new CellGrid();
                        }
                        arg1.grid.assign(arg1.sourceGrid);
                    }
                    numbers = arg1.grid;
                    for (int row = 0; row < numbers.getRowCount(); row++) {
                        for (int col = 0; col < numbers.getColumnCount(); col++) {
                            if (!numbers.getCell(row, col).parse(ctx.engine.host)) {
                                arg0.setErrorValue((short) 6);
                                break done;
                            }
                        }
                    }
                }
                ((ValueCollector) ctx.collector).collectFrom(ctx, args, offset, 1);
                if (arg0.isError()) {
                    break;
                }
                int count = arg0.grid.getColumnCount();
                if (count > 0) {
                    CellValue[] sorted = arg0.grid.getRow(0);
                    sort(sorted, count, false);
                    int row = 0;
                    // For a single value the loops have no bound and end through break done after
                    // the first result; for a range, every cell of the copy is replaced in turn.
                    while (!isRange || row < numbers.getRowCount()) {
                        int col = 0;
                        while (true) {
                            if (isRange && col >= numbers.getColumnCount()) {
                                row++;
                                break;
                            }
                            CellValue target = isRange ? numbers.getCell(row, col) : arg1;
                            double number = target.number;
                            int position;
                            // position stops at the first sorted value that is not less than the
                            // target. With the values sorted as 1, 2, 4 and a target of 3, it
                            // stops at index 2 (value 4). Then rank = 2 - (3 - 4) / (2 - 4) = 1.5,
                            // and the fraction is 1.5 / 2 = 0.75.
                            for (position = 0; position < count && sorted[position].number < number; position++) {}
                            // A target beyond the last value, or below the first, gives error 7; a
                            // target equal to the first value passes with rank 0.
                            if (position < count && (position != 0 || !(sorted[position].number > number))) {
                                /* interpolate between neighbouring values */
                                double rank = position;
                                if (sorted[position].number != number) {
                                    rank = position - (number - sorted[position].number)
                                            / (sorted[position - 1].number - sorted[position].number);
                                }
                                double fraction;
                                // A list of one value gives 1.0, which avoids dividing by count -
                                // 1 = 0.
                                if (count == 1) {
                                    fraction = 1.0;
                                } else {
                                    fraction = rank / (count - 1);
                                }
                                // Significance is checked only when a result is due: a value of 0
                                // or less gives error 6, 309 or more gives error 2, and 16 to 308
                                // are capped at 15.
                                if (significance <= 0) {
                                    arg0.setErrorValue((short) 6);
                                    break done;
                                }
                                if (significance >= 309) {
                                    arg0.setErrorValue((short) 2);
                                    break done;
                                }
                                if (significance > 15) {
                                    significance = 15;
                                }
                                // Math.rint rounds halves to even: 0.75 at one digit is rint(7.5)
                                // / 10 = 0.8, and 2/3 at three digits is 0.667.
                                double scale = Math.pow(10.0, significance);
                                double rounded = Math.rint(fraction * scale) / scale;
                                if (isRange) {
                                    target.setNumber(rounded);
                                    col++;
                                    continue;
                                }
                                arg0.setNumber(rounded);
                                break done;
                            }
                            arg0.setErrorValue((short) 7);
                            break done;
                        }
                    }
                    // For a range argument the results were written into the copied grid, which
                    // becomes arg0's result array.
                    arg0.ensureGrid(numbers.getRowCount(), numbers.getColumnCount()).assign(numbers);
                    break;
                }
                // An empty list gives error 3 unless collecting already set an error.
                if (!arg0.isError()) {
                    arg0.setErrorValue((short) 3);
                }
                break;
            }
            default:
                break;
        }
    }

    /*
     * Handles the functions with a fixed number of arguments.
     */
    @Override
    public void evaluateArray(EvalContext ctx, Cell[] args, int offset) {
        // The branches computed here read their fixed arguments from args[offset] onward and leave
        // the result in args[offset]; break done leaves the switch from nested validation loops.
        done:
        switch (opcode) {
            case 0:
                if (ctx.interceptHandler == null) {
                    ctx.interceptHandler = new StoredResultFunction();
                }
                ((StoredResultFunction) ctx.interceptHandler).calculate(ctx, args, offset);
                break;
            case 1:
                if (ctx.slopeHandler == null) {
                    ctx.slopeHandler = new LinearRegression();
                }
                ((LinearRegression) ctx.slopeHandler).calculate(ctx, args, offset);
                break;
            case 2:
                if (ctx.forecastHandler == null) {
                    ctx.forecastHandler = new ForecastFunction();
                }
                ((ForecastFunction) ctx.forecastHandler).evaluateArray(ctx, args, offset);
                break;
            case 3:
                if (ctx.steyxHandler == null) {
                    ctx.steyxHandler = new StandardErrorAccumulator();
                }
                ((StandardErrorAccumulator) ctx.steyxHandler).calculate(ctx, args, offset);
                break;
            case 4:
            // Opcodes 4 and 6 share one correlation handler instance.
            case 6:
                if (ctx.correlHandler == null) {
                    ctx.correlHandler = new CorrelationFunction();
                }
                ((CorrelationFunction) ctx.correlHandler).calculate(ctx, args, offset);
                break;
            case 5:
                if (ctx.covarHandler == null) {
                    ctx.covarHandler = new CovarFunction();
                }
                ((CovarFunction) ctx.covarHandler).evaluateArray(ctx, args, offset);
                break;
            case 7:
                if (ctx.rsqHandler == null) {
                    ctx.rsqHandler = new SumOfSquares();
                }
                ((SumOfSquares) ctx.rsqHandler).calculate(ctx, args, offset);
                break;
            case 8:
                if (ctx.largeHandler == null) {
                    ctx.largeHandler = new LargeFunction();
                }
                ((LargeFunction) ctx.largeHandler).evaluate(ctx, args, offset);
                break;
            case 9:
                if (ctx.smallHandler == null) {
                    ctx.smallHandler = new SmallFunction();
                }
                ((SmallFunction) ctx.smallHandler).evaluate(ctx, args, offset);
                break;
            case 10: {
                // mean of the values without the given fraction of extreme values
                if (ctx.collector == null) {
                    ctx.collector = new ValueCollector();
                }
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                ((ValueCollector) ctx.collector).collectFrom(ctx, args, offset, 1);
                if (!arg0.isError()) {
                    if (arg1.toNumber(ctx)) {
                        double percent = arg1.number;
                        int count = arg0.grid.getColumnCount();
                        // The fraction must lie from 0 to 1, else error 6.
                        if (!(percent < 0.0) && !(percent > 1.0)) {
                            if (count > 0) {
                                sort(arg0.grid.getRow(0), count, false);
                                // Half the fraction is trimmed from each end, rounded down. A
                                // fraction of 0.2 over 10 values drops one from each end and
                                // averages 8; 0.1 over 10 drops none, since 0.05 * 10 = 0.5
                                // truncates to 0. A fraction of 1 over an even count keeps nothing
                                // and gives error 2.
                                int trim = (int) (percent / 2.0 * count);
                                int end = count - trim;
                                double sum = 0.0;
                                CellValue[] values = arg0.grid.getRow(0);
                                for (int k = trim; k < end; k++) {
                                    sum += values[k].number;
                                }
                                int kept = end - trim;
                                if (kept <= 0) {
                                    arg0.setErrorValue((short) 2);
                                    break;
                                }
                                arg0.setNumber(sum / kept);
                                break;
                            }
                            // If there are no numbers, the result is error 2.
                            arg0.setErrorValue((short) 2);
                            break;
                        }
                        arg0.setErrorValue((short) 6);
                        break;
                    }
                    // If the fraction does not convert, ctx.failAt(2, offset) ends the call.
                    ctx.failAt(2, offset);
                    break;
                }
                if (!arg0.isError()) {
                    arg0.setErrorValue((short) 6);
                }
                break;
            }
            case 11:
                if (ctx.collector == null) {
                    ctx.collector = new ValueCollector();
                }
                // The percentile is computed by interpolate, which uses the shared value
                // collector.
                interpolate(ctx, args, offset);
                break;
            case 12: {
                // quartile: the quarter number becomes a percentile
                if (ctx.collector == null) {
                    ctx.collector = new ValueCollector();
                }
                Cell arg1 = args[offset + 1];
                // A range or array of quarter numbers is converted cell by cell; cells that do not
                // parse are left as they are for interpolate, which rejects them.
                if (arg1.isAreaReference() || arg1.isArray()) {
                    // Each quarter number of a range or array becomes its fraction in the
                    // operand's own copy, which interpolate reads as its range of fractions.
                    CellGrid quarters = arg1.asGrid();
                    for (int row = 0; row < quarters.getRowCount(); row++) {
                        for (int col = 0; col < quarters.getColumnCount(); col++) {
                            CellValue quarter = quarters.getCell(row, col);
                            if (quarter.parse(ctx.engine.host)) {
                                // Each quarter passes through DoubleCodec.floorValue and is
                                // multiplied by 0.25, becoming the fraction interpolate expects; a
                                // fraction outside 0 to 1 is rejected there with error 6.
                                quarter.number = DoubleCodec.floorValue(quarter.number) * 0.25;
                            }
                        }
                    }
                    interpolate(ctx, args, offset);
                    break;
                }
                if (arg1.toNumber(ctx)) {
                    arg1.number = DoubleCodec.floorValue(arg1.number) * 0.25;
                    interpolate(ctx, args, offset);
                    break;
                }
                ctx.failAt(2, offset);
                break;
            }
            case 13:
                if (ctx.frequencyHandler == null) {
                    ctx.frequencyHandler = new HistogramCounter();
                }
                ((HistogramCounter) ctx.frequencyHandler).setup(ctx, args, offset);
                break;
            case 14: {
                // transpose in place
                Cell arg0 = args[offset];
                if (!arg0.toGrid()) {
                    break;
                }
                CellGrid grid = arg0.grid;
                int rows = grid.getRowCount();
                int cols = grid.getColumnCount();
                // After the resize to cols by rows, cell objects are swapped across the diagonal
                // of a larger-by-larger square. For a b c / d e f the resize makes three rows of
                // two, and the swaps give a d / b e / c f, reading the old third column through
                // rows 0 and 1 beyond the new width.
                grid.setSize(cols, rows);
                int larger = cols <= rows ? rows : cols;
                int smaller = cols <= rows ? cols : rows;
                for (int row = 0; row < smaller; row++) {
                    CellValue[] rowCells = grid.getRow(row);
                    for (int col = row + 1; col < larger; col++) {
                        CellValue tmp = rowCells[col];
                        CellValue[] other = grid.getRow(col);
                        rowCells[col] = other[row];
                        other[row] = tmp;
                    }
                }
                break;
            }
            case 15: {
                // determinant
                Cell arg0 = args[offset];
                CellGrid target = null;
                if (!arg0.toGrid()) {
                    break;
                }
                int cols = arg0.grid.getColumnCount();
                int rows = arg0.grid.getRowCount();
                // Only a square matrix has a determinant; any other shape gives error 3.
                if (rows != cols) {
                    arg0.setErrorValue((short) 3);
                    break;
                }
                /* make sure all values are numeric */
                for (int row = 0; row < rows; row++) {
                    CellValue[] rowCells = arg0.grid.getRow(row);
                    for (int col = 0; col < cols; col++) {
                        if (!rowCells[col].isNumber()) {
                            // An error cell passes its own code on as the result; any other
                            // non-number gives error 3.
                            if (rowCells[col].isError()) {
                                arg0.setErrorValue((short) (int) rowCells[col].number);
                                break done;
                            }
                            arg0.setErrorValue((short) 3);
                            break done;
                        }
                    }
                }
                // Mode -2 with epsilon 0 works on arg0's grid in place and only computes the pivot
                // product, so only an exactly zero pivot gives 0; for example, [[0, 2], [3, 0]]
                // gives -6.
                arg0.setNumber(gaussJordan(ctx, arg0.grid, target, 0.0, -2));
                break;
            }
            case 16: {
                // inverse matrix
                Cell arg0 = args[offset];
                CellGrid target = null;
                if (!arg0.toGrid()) {
                    break;
                }
                int cols = arg0.grid.getColumnCount();
                int rows = arg0.grid.getRowCount();
                if (rows != cols) {
                    arg0.setErrorValue((short) 3);
                    break;
                }
                /* make sure all values are numeric */
                for (int row = 0; row < rows; row++) {
                    CellValue[] rowCells = arg0.grid.getRow(row);
                    for (int col = 0; col < cols; col++) {
                        if (!rowCells[col].isNumber()) {
                            if (rowCells[col].isError()) {
                                setError(arg0, (short) (int) rowCells[col].number);
                                break done;
                            }
                            setError(arg0, 3);
                            break done;
                        }
                    }
                }
                /* a zero determinant means the matrix has no inverse */
                if (gaussJordan(ctx, arg0.grid, target, 1e-307, -1) == 0.0) {
                    setError(arg0, 6);
                }
                break;
            }
            case 17: {
                // matrix product, written into the first argument's grid
                Cell arg0 = args[offset];
                Cell arg1 = args[offset + 1];
                if (arg0.toGrid() && arg1.toGrid()) {
                    CellGrid left = arg0.grid;
                    int rows = left.getRowCount();
                    int inner = left.getColumnCount();
                    CellGrid right = arg1.grid;
                    if (inner != right.getRowCount()) {
                        setError(arg0, 3);
                        break;
                    }
                    int cols = right.getColumnCount();
                    // The product of an r by n and an n by c matrix is r by c and is written over
                    // the left grid; for example, 2 by 3 times 3 by 2 gives a 2 by 2 result.
                    left.setSize(rows + 1, cols);
                    left.setSize(rows, cols);
                    /* the row past the end serves as scratch space */
                    CellValue[] scratch = left.getRow(rows);
                    for (int col = 0; col < cols; col++) {
                        scratch[col].setNumber(0.0);
                    }
                    // The whole right matrix is checked before any product is formed; an error
                    // cell passes its code on, and any other non-number gives error 3.
                    for (int row = 0; row < inner; row++) {
                        CellValue[] rightRow = right.getRow(row);
                        for (int col = 0; col < cols; col++) {
                            if (!rightRow[col].isNumber()) {
                                if (rightRow[col].isError()) {
                                    setError(arg0, (short) (int) rightRow[col].number);
                                    break done;
                                }
                                setError(arg0, 3);
                                break done;
                            }
                        }
                    }
                    // Each left row is checked and then overwritten with its products. The sums go
                    // to scratch first, because leftRow[k] is still read for every column of that
                    // row.
                    for (int row = 0; row < rows; row++) {
                        CellValue[] leftRow = left.getRow(row);
                        for (int k = 0; k < inner; k++) {
                            if (!leftRow[k].isNumber()) {
                                if (leftRow[k].isError()) {
                                    setError(arg0, (short) (int) leftRow[k].number);
                                    break done;
                                }
                                setError(arg0, 3);
                                break done;
                            }
                        }
                        for (int col = 0; col < cols; col++) {
                            double sum = 0.0;
                            for (int k = 0; k < inner; k++) {
                                sum += leftRow[k].number * right.getCell(k, col).number;
                            }
                            scratch[col].number = sum;
                        }
                        for (int col = 0; col < cols; col++) {
                            leftRow[col].setNumber(scratch[col].number);
                        }
                    }
                    break;
                }
                // If either matrix cannot become a grid, ctx.failAt(2, offset) ends the call.
                ctx.failAt(2, offset);
                break;
            }
            case 18:
                if (ctx.sumX2pY2Handler == null) {
                    ctx.sumX2pY2Handler = new SumXSqPlusYSqAccumulator();
                }
                ((SumXSqPlusYSqAccumulator) ctx.sumX2pY2Handler).calculate(ctx, args, offset);
                break;
            case 19:
                if (ctx.sumX2mY2Handler == null) {
                    ctx.sumX2mY2Handler = new SumXSqMinusYSqAccumulator();
                }
                ((SumXSqMinusYSqAccumulator) ctx.sumX2mY2Handler).calculate(ctx, args, offset);
                break;
            case 20:
                if (ctx.sumXmY2Handler == null) {
                    ctx.sumXmY2Handler = new SumSqDiffAccumulator();
                }
                ((SumSqDiffAccumulator) ctx.sumXmY2Handler).calculate(ctx, args, offset);
                break;
            default:
                break;
        }
    }

    /**
     * The error code goes into cell 0, 0 of a 1 by 1 grid from allocate; the prediction branch
     * checks that first cell after its nested regression.
     */
    private static void setError(Cell cell, int errorCode) {
        cell.allocate(1, 1).getCell(0, 0).setErrorCode(errorCode);
    }

    /*
     * Percentile by linear interpolation between the sorted values.
     * The second argument may be a single fraction or a range of fractions.
     */
    private static void interpolate(EvalContext ctx, Cell[] args, int offset) {
        // arg0 is cleared because the data values are collected into it; p1 holds one fraction, or
        // a range or array of fractions.
        Cell arg0 = args[offset];
        arg0.clear();
        Cell p1 = args[offset + 1];
        boolean range = p1.isAreaReference() || p1.isArray();
        CellGrid rangeGrid = null;
        if (!range && !p1.toNumber(ctx)) {
            ctx.failAt(2, offset);
        } else {
            if (range) {
                // A range's cells are read into a grid of its own, so the results written over the
                // fractions leave the source unchanged.
                if (p1.isRange()) {
                    p1.toGrid();
                    if (p1.sourceGrid == p1.grid || p1.grid == null) {
                        p1.grid = new CellGrid();
                    }
                    p1.grid.assign(p1.sourceGrid);
                }
                rangeGrid = p1.ensureGrid();
                /* every fraction must be numeric and within 0 - 1 */
                for (int row = 0; row < rangeGrid.getRowCount(); row++) {
                    for (int col = 0; col < rangeGrid.getColumnCount(); col++) {
                        CellValue cell = rangeGrid.getCell(row, col);
                        // If a fraction cell does not parse, that cell's number becomes arg0's
                        // error code.
                        if (!cell.parse(ctx.engine.host)) {
                            arg0.setErrorValue((short) (int) cell.number);
                            return;
                        }
                        // Each fraction must lie from 0 to 1, else error 6.
                        if (cell.number < 0.0 || cell.number > 1.0) {
                            arg0.setErrorValue((short) 6);
                            return;
                        }
                    }
                }
            } else if (p1.number < 0.0 || p1.number > 1.0) {
                arg0.setErrorValue((short) 6);
                return;
            }
            ((ValueCollector) ctx.collector).collectFrom(ctx, args, offset, 1);
            if (arg0.isError()) {
                return;
            }
            int n = arg0.grid.getColumnCount();
            if (n > 0) {
                CellValue[] c = arg0.grid.getRow(0);
                sort(c, n, false);
                // For a single fraction the loops have no bound and the first pass returns; for a
                // range, each fraction cell is overwritten with its percentile.
                for (int row = 0; !range || row < rangeGrid.getRowCount(); row++) {
                    for (int col = 0; !range || col < rangeGrid.getColumnCount(); col++) {
                        CellValue cell = range ? rangeGrid.getCell(row, col) : p1;
                        // p = fraction * (n - 1) splits into an index i and a remainder. With the
                        // values sorted as 10 20 30 40 50 and a fraction of 0.3, p = 1.2, giving
                        // 20 + 0.2 * (30 - 20) = 22. A fraction of 1 gives i = n - 1 with
                        // remainder 0, so c[i + 1] is not read.
                        double p = cell.number * (n - 1);
                        int i = (int) p;
                        double fraction = p - i;
                        if (!range) {
                            arg0.setNumber(c[i].number + (fraction <= 0.0 ? 0.0 : fraction * (c[i + 1].number - c[i].number)));
                            return;
                        }
                        cell.setNumber(c[i].number + (fraction <= 0.0 ? 0.0 : fraction * (c[i + 1].number - c[i].number)));
                    }
                }
                // The filled fractions grid is copied into arg0 as the result array.
                arg0.ensureGrid(rangeGrid.getRowCount(), rangeGrid.getColumnCount());
                arg0.grid.assign(rangeGrid);
                return;
            }
            // If the data hold no numbers, the result is error 6.
            arg0.setErrorValue((short) 6);
        }
    }

    /*
     * Gauss-Jordan elimination with full pivoting; returns the determinant.
     * mode 0 solves an augmented system into target and inverts,
     * mode 1 writes the solution into the first row,
     * mode -1 inverts in place, mode -2 only computes the determinant.
     */
    private static double gaussJordan(EvalContext ctx, CellGrid grid, CellGrid target, double epsilon, int mode) {
        int height = grid.getRowCount();
        int width = grid.getColumnCount();
        // Modes 0 and 1 need an augmented matrix one column wider than it is tall, and modes -1
        // and -2 need a square one; any other shape returns 0.
        if (mode >= 0 && width != height + 1 || mode < 0 && width != height) {
            return 0.0;
        }
        // The pivot arrays live on ctx and only grow, up to the largest height seen, so later
        // calls reuse them; entries beyond height are not read.
        if (height > ctx.rowCap) {
            ctx.pivotRow = new int[height];
            ctx.pivotCol = new int[height];
            ctx.pivotOrder = new int[height];
            ctx.rowCap = height;
        }
        if (mode == 0) {
            // Mode 0 gets one row of height cells to hold the solution.
            target.setSize(1, height);
        }
        CellValue[][] values = grid.cells;
        // largest accumulates the product of the chosen pivots, which is the determinant up to the
        // sign fixed below.
        double largest = 1.0;
        for (int i = 0; i < height; i++) {
            double pivot = 0.0;
            // Full pivoting: among the rows and columns not yet used, the value of largest
            // magnitude becomes the pivot, and the first one found wins ties. If all of them are
            // 0, pivot stays 0 and the test below returns 0.
            for (int j = 0; j < height; j++) {
                candidates:
                for (int k = 0; k < height; k++) {
                    /* skip rows and columns already used as pivots */
                    if (i != 0) {
                        for (int usedRow = 0; usedRow < i; usedRow++) {
                            for (int usedCol = 0; usedCol < i; usedCol++) {
                                if (j == ctx.pivotRow[usedRow] || k == ctx.pivotCol[usedCol]) {
                                    continue candidates;
                                }
                            }
                        }
                    }
                    if (Math.abs(values[j][k].number) > Math.abs(pivot)) {
                        pivot = values[j][k].number;
                        ctx.pivotRow[i] = j;
                        ctx.pivotCol[i] = k;
                    }
                }
            }
            largest *= pivot;
            // A pivot at or below epsilon, or a product that underflows to 0, returns 0, which the
            // callers treat as a singular matrix.
            if (Math.abs(pivot) <= epsilon || largest == 0.0) {
                return 0.0;
            }
            int r = ctx.pivotRow[i];
            int c = ctx.pivotCol[i];
            // The pivot row is divided by the pivot, and the pivot cell is replaced by its
            // reciprocal. Every other row then loses val times the pivot row, and its pivot-column
            // cell becomes -val / pivot, keeping the partial inverse in the same storage. For [[2,
            // 0], [0, 3]], 3 is picked, then 2, giving a product of 6.
            for (int p = 0; p < width; p++) {
                values[r][p].number /= pivot;
            }
            values[r][c].number = 1.0 / pivot;
            for (int p = 0; p < height; p++) {
                double val = values[p][c].number;
                if (p != r) {
                    values[p][c].number = -val / pivot;
                    for (int q = 0; q < width; q++) {
                        if (q != c) {
                            values[p][q].number -= val * values[r][q].number;
                        }
                    }
                }
            }
        }
        for (int i = 0; i < height; i++) {
            // pivotOrder maps each pivot row to its pivot column. For modes 0 and 1, the solution
            // for column pivotCol[i] is read from the last column of row pivotRow[i].
            ctx.pivotOrder[ctx.pivotRow[i]] = ctx.pivotCol[i];
            if (mode == 0) {
                target.getCell(0, ctx.pivotCol[i]).number = values[ctx.pivotRow[i]][width - 1].number;
            } else if (mode == 1) {
                values[0][ctx.pivotCol[i]].number = values[ctx.pivotRow[i]][width - 1].number;
            }
        }
        // Sorting pivotOrder by exchanges counts transpositions, and their parity is that of the
        // pivot permutation. For [[0, 2], [3, 0]] the pivots are 3 at (1, 0), then 2 at (0, 1).
        // pivotOrder is 1 0, which takes one swap, so the product 6 becomes -6, matching 0*0 -
        // 2*3.
        int swaps = 0;
        for (int i = 0; i < height - 1; i++) {
            for (int j = i + 1; j < height; j++) {
                if (ctx.pivotOrder[j] < ctx.pivotOrder[i]) {
                    int tmp = ctx.pivotOrder[j];
                    ctx.pivotOrder[j] = ctx.pivotOrder[i];
                    ctx.pivotOrder[i] = tmp;
                    swaps++;
                }
            }
        }
        /* an odd number of row swaps flips the sign */
        if ((swaps & 1) == 1) {
            largest *= -1.0;
        }
        // Modes 1 and -2 skip this step, since they need only the solution row or the product. The
        // first pass moves each column's entry from row pivotRow[i] to row pivotCol[i]. The second
        // moves each row's entry from column pivotCol[i] to column pivotRow[i], staging values in
        // column height.
        if (mode == 0 || mode == -1) {
            /* undo the pivot permutation using the extra column as scratch */
            grid.setSize(height, height + 1);
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < height; i++) {
                    values[ctx.pivotCol[i]][height].number = values[ctx.pivotRow[i]][j].number;
                }
                for (int i = 0; i < height; i++) {
                    values[i][j].number = values[i][height].number;
                }
            }
            for (int j = 0; j < height; j++) {
                for (int i = 0; i < height; i++) {
                    values[ctx.pivotRow[i]][height].number = values[j][ctx.pivotCol[i]].number;
                }
                for (int i = 0; i < height; i++) {
                    values[j][i].number = values[i][height].number;
                }
            }
            grid.setSize(height, height);
        }
        // The signed pivot product is the determinant; a 0 from an early return marks a singular
        // or misshapen matrix.
        return largest;
    }
}
