/*
 * Evaluates a worksheet function call whose branch is picked by the numeric opcode copied from the
 * function at construction. The argument count comes from kind. The operands sit on the context's
 * cell stack starting at index i, and nearly every branch coerces them with the evaluate* or
 * check* helpers. It then writes the result into the first slot s[i], or reports bad operands
 * through q.fail. The static helpers hold the annuity, depreciation and day-count arithmetic and
 * write straight into a Cell, while index and lookup carry the INDEX and shared lookup logic.
 * Scratch objects on the context and engine (formatBuffer, dateA/dateB, rangeIterator,
 * criteriaMatcher, the scratch aggregators) are reused across calls, so each branch clears or
 * resets them before use. After the switch the stack cursor is moved back to s[i], so the whole
 * call leaves one value on the stack.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.CharTable;
import com.mirafen.core.FormatBuffer;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.TokenScanner;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.sheet.CellArea;
import com.mirafen.sheet.CellLookup;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.CellRenderer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.DefinedName;
import com.mirafen.sheet.ObjectCopier;
import com.mirafen.sheet.RowData;
import com.mirafen.sheet.CellData;

/**
 * Function reference that evaluates built-in worksheet functions selected by their opcode.
 */
public class FinancialFunction extends FunctionRef {

    /**
     * Selects the branch in evaluate. The constructor copies it from the function passed in, so a
     * duplicated token dispatches the same way. Any value with no case of its own ends in the
     * default branch with error code 8.
     */
    public short opcode;

    /**
     * Computes the future value of an investment; used by the RATE solver.
     */
    public static double computeFv(double rate, double periods, double payment, double presentValue, Cell futureValue,
            boolean atStart) throws ArithmeticException {
        // A zero rate would make the annuity term below divide by zero, so the sum is taken
        // linearly. Unlike futureValue, the result is not negated; RATE only looks for where this
        // value crosses zero, so its sign convention does not matter there.
        if (rate == 0.0) {
            return payment * periods + presentValue + (futureValue != null ? futureValue.number : 0.0);
        }
        double growth = rate + 1.0;
        // With payments at the start of each period, every payment earns one extra period of
        // growth, so the payment is scaled by (1 + rate); for example, rate 0.1 turns a payment of
        // 100 into 110.
        if (atStart) {
            payment *= growth;
        }
        double pow = Math.pow(growth, periods);
        // Worked example: rate 0.1, periods 2, presentValue -1000, payment 100 at end gives pow
        // 1.21, then -1000 * 1.21 + 100 * (0.21 / 0.1) = -1210 + 210 = -1000, so this rate is not
        // yet a root.
        double result = presentValue * pow + payment * ((pow - 1.0) / rate);
        // A null futureValue cell counts as zero; the RATE branch passes null when it has fewer
        // than four operands.
        if (futureValue != null) {
            result += futureValue.number;
        }
        return result;
    }

    @Override
    public FormulaToken duplicate(CopyContext cloner) {
        // Builds a fresh token from the same function, argument count, token id and flags; the
        // opcode is not copied here but re-read from operation by the constructor.
        return new FinancialFunction(operation, kind, getTokenId(), getFlags());
    }

    /**
     * Counts the days between two dates on a 360-day year basis.
     */
    public static double countDays360(JapaneseDate start, JapaneseDate end, boolean european) {
        // The day adjustments below write into the caller's date objects, so the original day
        // fields are saved here and put back just before returning.
        short startDay = start.day;
        short endDay = end.day;
        // European method: a 31st on either date is treated as the 30th, and nothing else changes.
        if (european) {
            if (end.day == 31) {
                end.day = 30;
            }
            if (start.day == 31) {
                start.day = 30;
            }
        } else {
            // US method: a start date on the last day of its month becomes the 30th. February ends
            // on 29 or 28 depending on isLeapYear, and every other month is compared with 31, so a
            // start date of 28 February in a non-leap year becomes 30.
            if (start.day == (start.month == 2 ? JapaneseDate.isLeapYear(start.year) ? 29 : 28 : 31)) {
                start.day = 30;
            }
            // An end date on the 31st rolls over to the 1st of the following month only when the
            // adjusted start day is below 30; December rolls into January of the next year. Only
            // the day fields are restored afterwards, so a rolled month or year stays in the end
            // date.
            if (end.day == 31 && start.day < 30) {
                end.day = 1;
                if (++end.month > 12) {
                    end.month = 1;
                    end.year++;
                }
            }
        }
        // Each date is mapped to a day count with twelve 30-day months per year counted from 1900.
        // Worked example for US method: 31 January to 1 March of the same year gives start day 30,
        // start360 offset 29, end offset 2 * 30 + 0 = 60, so the result is 30 days.
        int start360 = (start.year - 1900) * 360 + (start.month - 1) * 30 + (start.day - 1);
        int end360 = (end.year - 1900) * 360 + (end.month - 1) * 30 + (end.day - 1);
        start.day = startDay;
        end.day = endDay;
        return end360 - start360;
    }

    /**
     * Evaluates the function on the operands at the top of the evaluation stack.
     */
    @Override
    public void evaluate(EvalContext q) throws InterruptedException {
        // Publishes the running function and the token that follows this one on the context before
        // any operand is coerced.
        q.currentFunction = operation;
        Cell[] s = q.cellStack;
        // kind holds the number of operands this call was compiled with.
        int argCount = this.kind;
        q.currentToken = next;
        q.beginArgs(argCount);
        // cursor.index points at the last pushed operand, so the first one is argCount - 1 slots
        // below it; with three operands and cursor index 10, i is 8. Every branch reads its
        // operands from s[i] upward and leaves its result in s[i].
        int i = q.cursor.index - (argCount - 1);
        // The label lets a loop nested inside a case, as in CONCATENATE, leave the whole switch
        // with one break.
        dispatch: switch (opcode) {
            case 0: // COUNT
                // COUNT, COUNTA, AND and OR all go through runFunction with an engine-held state
                // object; the final flag is true for the two counting functions and false for AND
                // and OR.
                q.runFunction(q.engine.countState, argCount, i, true);
                break;
            case 1: // IF
                // The condition and both branch values are only used when all three operands are
                // present; evaluateCondition coerces the first operand in place.
                if (argCount == 3) {
                    if (s[i].evaluateCondition(q, false)) {
                        // The chosen branch value is copied over the condition slot: s[i + 1] when
                        // the condition is true, s[i + 2] otherwise.
                        s[i].assign(s[i + (s[i].isTrue() ? 1 : 2)]);
                        break;
                    }
                    // A condition that cannot be coerced is reported through fail for the three
                    // operands.
                    q.fail(3, i);
                    break;
                }
                s[i].setBoolean(false);
                break;
            case 5: // AVERAGE
                // aggregateMode is raised to 1 only for the duration of run and reset to 0 right
                // after, so later calls see the default mode. AVERAGE, MIN, MAX, STDEV, VAR,
                // PRODUCT, STDEVP and VARP use the same bracket, while SUMSQ calls run without it.
                q.aggregateMode = 1;
                q.run(q.engine.scratchB, argCount, i);
                q.aggregateMode = 0;
                break;
            case 6: // MIN
                q.aggregateMode = 1;
                q.run(q.engine.scratchE, argCount, i);
                q.aggregateMode = 0;
                break;
            case 7: // MAX
                q.aggregateMode = 1;
                q.run(q.engine.scratchD, argCount, i);
                q.aggregateMode = 0;
                break;
            case 8: // ROW
                {
                    Cell cell = s[i];
                    // With no operand the result is the one-based row of the formula's own
                    // position.
                    if (argCount == 0) {
                        if (!q.isArrayFormula()) {
                            // Outside an array formula the row of currentCell is used, or
                            // currentRow when no cell is set; a zero-based row 4 gives 5.
                            cell.setInteger((q.currentCell == null ? q.currentRow : q.currentCell.row) + 1);
                            break;
                        }
                        // In an array formula the result is a one-column grid holding every row
                        // number the formula spans; a formula over zero-based rows 2 to 4 yields
                        // 3, 4 and 5.
                        Formula ref = q.currentCell.formula;
                        int row1 = ref.getRow1();
                        int size = ref.getRow2() - row1 + 1;
                        CellGrid grid = cell.ensureGrid(size, 1);
                        for (int j = 0; j < size; j++) {
                            grid.getCell(j, 0).setInteger(row1 + j + 1);
                        }
                        break;
                    }
                    // A reference list with exactly one area is collapsed to a plain reference to
                    // that area so the checks below apply; a list of several areas gives error
                    // code 4.
                    if (cell.isReferenceList()) {
                        CellRenderer list = cell.referenceList;
                        if (list.size() != 1) {
                            cell.setError((short) 4);
                            break;
                        }
                        cell.setReference(list.sheet, list.getArea(0));
                    }
                    if (cell.isCellReference()) {
                        cell.setInteger(cell.getRow1() + 1);
                        break;
                    }
                    // An area reference yields a vertical array of its row numbers. The grid built
                    // by ensureGrid must report as many rows as the area spans, otherwise the
                    // result is error code 4.
                    if (cell.isAreaReference()) {
                        int row1 = cell.getRow1();
                        int size = cell.getRow2() - row1 + 1;
                        cell.ensureGrid(size, 1);
                        if (size != cell.getRowCount()) {
                            cell.setError((short) 4);
                            break;
                        }
                        for (int j = 0; j < size; j++) {
                            cell.grid.getCell(j, 0).setInteger(row1 + j + 1);
                        }
                        break;
                    }
                    // Anything that is not a cell, area or single-area reference ends here with
                    // error code 4.
                    cell.setError((short) 4);
                    break;
                }
            case 9: // COLUMN
                {
                    Cell cell = s[i];
                    // Mirrors ROW with columns: the no-operand case uses currentCell's column or
                    // currentColumn, and arrays are laid out as one row instead of one column.
                    if (argCount == 0) {
                        if (!q.isArrayFormula()) {
                            cell.setInteger((q.currentCell == null ? q.currentColumn : q.currentCell.col) + 1);
                            break;
                        }
                        Formula ref = q.currentCell.formula;
                        int col1 = ref.getCol1();
                        int size = ref.getCol2() - col1 + 1;
                        CellGrid grid = cell.ensureGrid(1, size);
                        for (int j = 0; j < size; j++) {
                            grid.getCell(0, j).setInteger(col1 + j + 1);
                        }
                        break;
                    }
                    if (cell.isReferenceList()) {
                        CellRenderer list = cell.referenceList;
                        if (list.size() != 1) {
                            cell.setError((short) 4);
                            break;
                        }
                        cell.setReference(list.sheet, list.getArea(0));
                    }
                    if (cell.isCellReference()) {
                        cell.setInteger(cell.getCol1() + 1);
                        break;
                    }
                    if (cell.isAreaReference()) {
                        int col1 = cell.getCol1();
                        int size = cell.getCol2() - col1 + 1;
                        cell.ensureGrid(1, size);
                        if (size != cell.getColCount()) {
                            cell.setError((short) 4);
                            break;
                        }
                        // The column numbers are written through the grid's first row array
                        // directly; an area starting at zero-based column 2 and three columns wide
                        // yields 3, 4 and 5.
                        CellValue[] row = cell.grid.getRow(0);
                        for (int j = 0; j < size; j++) {
                            row[j].setInteger(col1 + j + 1);
                        }
                        break;
                    }
                    cell.setError((short) 4);
                    break;
                }
            case 11: // NPV
                netPresentValue(q, s, i, argCount);
                break;
            case 12: // STDEV
                q.aggregateMode = 1;
                q.run(q.engine.varA, argCount, i);
                q.aggregateMode = 0;
                break;
            case 13: // DOLLAR
                {
                    Cell cell = s[i];
                    // The value operand must be numeric, and an optional decimals operand is
                    // coerced to an integer with the formatter's decimals passed as its default.
                    if (q.checkNumbers(argCount, i) && (argCount < 2 || s[i + 1].evaluateInt(q, q.formatter().decimals))) {
                        // Without a second operand two decimals are used.
                        int decimals = argCount >= 2 ? (int) s[i + 1].number : 2;
                        // More than 127 decimals is rejected with error code 3 before any text is
                        // built.
                        if (decimals > 127) {
                            cell.setError((short) 3);
                            break;
                        }
                        // A negative decimals count is first applied to the number through
                        // DoubleCodec.roundTo, and the rounded value is then formatted with zero
                        // decimals.
                        if (decimals < 0) {
                            cell.number = DoubleCodec.roundTo(cell.number, decimals);
                            decimals = 0;
                        }
                        // formatBuffer is shared scratch on the context, so it is cleared before
                        // each use.
                        q.formatBuffer.clear();
                        // A negative number is formatted as its absolute value between the
                        // formatter's negative prefix and suffix; a zero or positive number uses
                        // the plain prefix and suffix.
                        if (cell.number < 0.0) {
                            q.formatter().appendNegativePrefix(q.formatBuffer, true);
                            q.formatBuffer.appendNumber(-cell.number, true, decimals, q.engine.host);
                            q.formatter().appendNegativeSuffix(q.formatBuffer, true);
                        } else {
                            q.formatter().appendPrefix(q.formatBuffer, 0);
                            q.formatBuffer.appendNumber(cell.number, true, decimals, q.engine.host);
                            q.formatter().appendSuffix(q.formatBuffer, 0);
                        }
                        // The text is capped at 32767 characters before being copied into the
                        // result cell, the same cap used by the other text-building branches.
                        q.formatBuffer.truncate(32767);
                        cell.setText(q.formatBuffer);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 14: // FIXED
                {
                    Cell cell = s[i];
                    // The third operand is coerced to a boolean defaulting to false; its negation
                    // becomes the grouping flag for appendNumber, which DOLLAR always passes as
                    // true.
                    if (q.checkNumbers(argCount, i) && (argCount < 2 || s[i + 1].evaluateInt(q, 2))
                            && (argCount < 3 || s[i + 2].evaluateBoolean(q, false, false))) {
                        int decimals = 2;
                        boolean noCommas = false;
                        if (argCount >= 2) {
                            decimals = (int) s[i + 1].number;
                        }
                        if (argCount >= 3) {
                            noCommas = s[i + 2].isTrue();
                        }
                        // The same 127-decimal limit and negative-decimals rounding as DOLLAR
                        // apply here.
                        if (decimals > 127) {
                            cell.setError((short) 3);
                            break;
                        }
                        if (decimals < 0) {
                            cell.number = DoubleCodec.roundTo(cell.number, decimals);
                            decimals = 0;
                        }
                        q.formatBuffer.clear();
                        q.formatBuffer.appendNumber(cell.number, !noCommas, decimals, q.engine.host);
                        q.formatBuffer.truncate(32767);
                        cell.setText(q.formatBuffer);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 28: // LOOKUP
                {
                    Cell cell = s[i];
                    Cell data = s[i + 1];
                    // With only two operands the data operand serves both as the search vector and
                    // as the result vector.
                    Cell optAxis = argCount >= 3 ? s[i + 2] : data;
                    // The lookup value is resolved first; if it carries an error, or either vector
                    // is neither an array nor a range reference, the call fails.
                    cell.resolve(q);
                    if (!cell.hasError() && (data.isArray() || data.isRangeRef())
                            && (optAxis.isArray() || optAxis.isRangeRef())) {
                        int r1 = data.getRow1();
                        int r2 = data.getRow2();
                        int c1 = data.getCol1();
                        int c2 = data.getCol2();
                        int ri1 = optAxis.getRow1();
                        int ri2 = optAxis.getRow2();
                        int ci1 = optAxis.getCol1();
                        int ci2 = optAxis.getCol2();
                        // For arrays the bounds become grid-relative starting at 0, while range
                        // references keep their sheet coordinates.
                        if (data.isArray()) {
                            CellGrid grid = data.getGrid();
                            r1 = 0;
                            r2 = grid.getHeight() - 1;
                            c1 = 0;
                            c2 = grid.getWidth() - 1;
                        }
                        if (optAxis.isArray()) {
                            CellGrid grid = optAxis.getGrid();
                            ri1 = 0;
                            ri2 = grid.getHeight() - 1;
                            ci1 = 0;
                            ci2 = grid.getWidth() - 1;
                        }
                        // A three-operand call with a multi-cell search vector needs a result
                        // vector that is a single row or column; a two-dimensional one gives error
                        // code 7.
                        if ((r2 + 1 - r1) * (c2 + 1 - c1) > 1 && argCount == 3 && ri1 != ri2 && ci1 != ci2) {
                            cell.setError((short) 7);
                            break;
                        }
                        // Search mode 1 asks for a sorted search, type 2 lets lookup choose rows
                        // or columns from the longer side, and offset -1 returns from the last row
                        // or column of the result vector.
                        lookup(q, data.sheet, cell, cell, data, r1, c1, r2, c2, optAxis.sheet, optAxis, ri1, ci1, ri2, ci2,
                                (short) 1, (short) 2, -1, false);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 29: // INDEX
                index(q, s, i, argCount);
                break;
            case 36: // AND
                q.runFunction(q.engine.ctxAll, argCount, i, false);
                break;
            case 37: // OR
                q.runFunction(q.engine.ctxAny, argCount, i, false);
                break;
            case 46: // VAR
                q.aggregateMode = 1;
                q.run(q.engine.varC, argCount, i);
                q.aggregateMode = 0;
                break;
            case 56: // PV
                // The fifth operand is the payment-timing flag and is coerced to a boolean on its
                // own, so only the first four are checked as numbers; with three or four operands
                // all are checked. FV, NPER and PMT use the same pattern.
                if (q.checkNumbers(argCount != 5 ? argCount : 4, i)
                        && (argCount < 5 || s[i + 4].evaluateBoolean(q, false, false))) {
                    boolean isStart = argCount < 5 ? false : s[i + 4].isTrue();
                    // The optional fourth operand is passed as a Cell so that null marks it as
                    // absent; the helpers treat null as zero.
                    presentValue(s[i], s[i].number, s[i + 1].number, s[i + 2].number, argCount < 4 ? null : s[i + 3],
                            isStart);
                    break;
                }
                q.fail(argCount, i);
                break;
            case 57: // FV
                {
                    Cell cell = s[i];
                    // Same operand pattern as PV: four numbers at most, then a boolean timing
                    // flag.
                    if (q.checkNumbers(argCount != 5 ? argCount : 4, i)
                            && (argCount < 5 || s[i + 4].evaluateBoolean(q, false, false))) {
                        boolean isStart = argCount < 5 ? false : s[i + 4].isTrue();
                        futureValue(cell, cell.number, s[i + 1].number, s[i + 2].number, argCount < 4 ? null : s[i + 3],
                                isStart);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 58: // NPER
                // Same operand pattern as PV; here isStart is written as a conjunction but has the
                // same meaning.
                if (q.checkNumbers(argCount != 5 ? argCount : 4, i)
                        && (argCount < 5 || s[i + 4].evaluateBoolean(q, false, false))) {
                    boolean isStart = argCount >= 5 && s[i + 4].isTrue();
                    numberOfPeriods(s[i], s[i].number, s[i + 1].number, s[i + 2].number,
                            argCount < 4 ? null : s[i + 3], isStart);
                    break;
                }
                q.fail(argCount, i);
                break;
            case 59: // PMT
                // Same operand pattern as PV; the result replaces the rate in s[i].
                if (q.checkNumbers(argCount != 5 ? argCount : 4, i)
                        && (argCount < 5 || s[i + 4].evaluateBoolean(q, false, false))) {
                    boolean isStart = argCount < 5 ? false : s[i + 4].isTrue();
                    payment(s[i], s[i].number, s[i + 1].number, s[i + 2].number, argCount < 4 ? null : s[i + 3], isStart);
                    break;
                }
                q.fail(argCount, i);
                break;
            case 60: // RATE
                {
                    Cell cell = s[i];
                    Cell periodsCell = s[i + 1];
                    Cell paymentCell = s[i + 2];
                    // Up to four operands are checked as numbers, then an optional boolean timing
                    // flag and an optional numeric guess in the sixth slot.
                    if (q.checkNumbers(argCount <= 4 ? argCount : 4, i)
                            && (argCount < 5 || s[i + 4].evaluateBoolean(q, false, false))
                            && (argCount < 6 || s[i + 5].evaluateDouble(q))) {
                        try {
                            boolean type = argCount < 5 ? false : s[i + 4].isTrue();
                            Cell fvCell = argCount < 4 ? null : s[i + 3];
                            double periods = cell.number;
                            double payment = periodsCell.number;
                            double presentValue = paymentCell.number;
                            // The guess defaults to 0.1. A guess of exactly zero is replaced by
                            // 0.001, because the second point below is derived by scaling it and
                            // would otherwise coincide with the first.
                            double rate0 = argCount < 6 ? 0.1 : s[i + 5].number != 0.0 ? s[i + 5].number : 0.001;
                            // The second secant point sits 1% below the first; a guess of 0.1
                            // gives 0.099.
                            double rate1 = rate0 * 0.99;
                            // computeFv receives the number of periods from s[i], the payment from
                            // s[i + 1] and the present value from s[i + 2], with the optional
                            // future value and timing flag.
                            double value0 = computeFv(rate0, cell.number, periodsCell.number, paymentCell.number, fvCell, type);
                            double value1 = computeFv(rate1, cell.number, periodsCell.number, paymentCell.number, fvCell, type);
                            boolean converging = true;
                            double firstStep = 0.0;
                            // After this swap value1 holds the point whose value is closer to
                            // zero, and the secant steps extend from it.
                            if (DoubleCodec.absOf(value0) < DoubleCodec.absOf(value1)) { // swap
                                double tempRate = rate0;
                                rate0 = rate1;
                                rate1 = tempRate;
                                double tempValue = value0;
                                value0 = value1;
                                value1 = tempValue;
                            }
                            int n;
                            for (n = 0; n < 200; n++) {
                                // Secant step toward the root: with rate0 0.1, value0 10, rate1
                                // 0.099 and value1 5, the step is 0.001 * 5 / (5 - 10) = -0.001,
                                // so the next rate is 0.098.
                                double step = (rate0 - rate1) * value1 / (value1 - value0);
                                // The first step's direction is remembered; any later step in the
                                // opposite direction clears converging. The flag only matters when
                                // all 200 iterations are used up.
                                if (firstStep != 0.0) {
                                    if (step * firstStep < 0.0) {
                                        converging = false;
                                    }
                                } else {
                                    firstStep = step;
                                }
                                // Each move is capped at 0.1 in either direction; a computed step
                                // of 0.35 becomes 0.1 and one of -0.4 becomes -0.1.
                                if (step > 0.1) {
                                    step = 0.1;
                                } else if (step < -0.1) {
                                    step = -0.1;
                                }
                                rate0 = rate1;
                                value0 = value1;
                                value1 = computeFv(rate1 += step, cell.number, periodsCell.number, paymentCell.number,
                                        fvCell, type);
                                // The search stops when the step is below 1e-13, the value is
                                // exactly zero, or it no longer changes; the current rate then
                                // replaces the first operand.
                                if (DoubleCodec.absOf(step) < 1e-13 || value1 == 0.0 || value1 == value0) {
                                    cell.number = rate1;
                                    break;
                                }
                            }
                            // Leaving the loop before 200 iterations means a result has already
                            // been stored.
                            if (n != 200) {
                                break;
                            }
                            // After 200 iterations the last rate is still accepted if every step
                            // kept the first step's direction; otherwise the result is error code
                            // 6.
                            if (converging) {
                                cell.number = rate1;
                                break;
                            }
                            cell.setError((short) 6);
                            break;
                        } catch (ArithmeticException err) {
                            cell.setError((short) 6);
                            break;
                        }
                    }
                    // Reached only when the operand checks fail; every computing path breaks out
                    // above.
                    q.fail(argCount, i);
                    break;
                }
            case 62: // IRR
                internalRateOfReturn(q, s, i, argCount);
                break;
            case 64: // MATCH
                {
                    Cell cell = s[i];
                    Cell data = s[i + 1];
                    Cell modeCell = s[i + 2];
                    // The lookup value may be an array, in which case each element is matched on
                    // its own. The cell's type is saved because the loop overwrites the cell with
                    // each element in turn.
                    boolean isArray = cell.isArray();
                    short type = cell.getType();
                    CellGrid grid = cell.getGrid();
                    // A scalar lookup value makes both loops run once, with the cell itself as the
                    // target.
                    for (int row = 0; row < (isArray ? grid.getHeight() : 1); row++) {
                        for (int col = 0; col < (isArray ? grid.getWidth() : 1); col++) {
                            CellValue target;
                            if (isArray) {
                                // Each element is copied into the cell so the scalar code below
                                // can handle it; its result is copied back into that grid element
                                // through target.
                                cell.setValue(target = grid.getCell(row, col));
                            } else {
                                target = cell;
                            }
                            cell.resolve(q);
                            if (!cell.hasError() && (data.isArray() || data.isRangeRef())
                                    && (argCount < 3 || modeCell.evaluateInt(q, 1))) {
                                // Match type: any positive value becomes 1 and any negative value
                                // -1, so -5 behaves like -1. Zero stays an exact search, except
                                // that a text lookup value switches to mode 2, the wildcard match.
                                short matchMode = argCount < 3 ? (short) 1 : (short) (int) modeCell.number;
                                if (matchMode > 0) {
                                    matchMode = 1;
                                } else if (matchMode < 0) {
                                    matchMode = -1;
                                } else if (cell.isText()) {
                                    matchMode = 2;
                                }
                                int r1 = data.getRow1();
                                int r2 = data.getRow2();
                                int c1 = data.getCol1();
                                int c2 = data.getCol2();
                                if (data.isArray()) {
                                    CellGrid dataGrid = data.getGrid();
                                    r1 = 0;
                                    r2 = dataGrid.getHeight() - 1;
                                    c1 = 0;
                                    c2 = dataGrid.getWidth() - 1;
                                }
                                // The search vector must be a single row or column; a
                                // two-dimensional one gives error code 7.
                                if (r1 != r2 && c1 != c2) {
                                    cell.setError((short) 7);
                                } else {
                                    // Offset 0 and returnPosition true make lookup store the
                                    // one-based position of the match instead of its value.
                                    lookup(q, data.sheet, cell, cell, data, r1, c1, r2, c2, data.sheet, data, r1, c1, r2,
                                            c2, matchMode, (short) 2, 0, true);
                                    target.copyFrom(cell);
                                }
                            } else {
                                // A failed element is reported through fail but the loop continues
                                // with the remaining elements.
                                q.fail(argCount, i);
                            }
                        }
                    }
                    // For an array lookup value the saved type is restored so the slot again holds
                    // the grid, now filled with the per-element results.
                    if (isArray) {
                        cell.setType(type);
                    }
                    break;
                }
            case 70: // WEEKDAY
                {
                    // With a return-type operand both operands are popped as a pair, and the
                    // second is reached through next; a null result ends the branch without
                    // further work.
                    Cell cell = argCount != 1 ? q.popArgumentPair() : q.popArgument();
                    if (cell == null) {
                        break;
                    }
                    // A serial number outside the range JapaneseDate accepts gives error code 6.
                    if (JapaneseDate.isSerialInRange(cell.number)) {
                        switch (argCount != 1 ? (int) cell.next.number : 1) {
                            case 1:
                                // Sunday 1 - 7
                                cell.setNumber((DoubleCodec.floorOf(cell.number) + 6.0) % 7.0 + 1.0);
                                break;
                            case 2:
                                // Monday 1 - 7
                                cell.setNumber((DoubleCodec.floorOf(cell.number) + 5.0) % 7.0 + 1.0);
                                break;
                            case 3:
                                // Monday 0 - 6
                                cell.setNumber((DoubleCodec.floorOf(cell.number) + 5.0) % 7.0);
                                break;
                            // Return types other than 1, 2 and 3 give error code 6.
                            default:
                                cell.setError((short) 6);
                                break;
                        }
                        break;
                    }
                    cell.setError((short) 6);
                    break;
                }
            case 78: // OFFSET
                {
                    Cell cell = s[i];
                    int height = 1;
                    int width = 1;
                    // The default height and width come from the base reference, 1 by 1 for a
                    // single cell; a base that is not a reference gives error code 3.
                    if (cell.isAreaReference()) {
                        height = cell.getRowCount();
                        width = cell.getColCount();
                    } else if (!cell.isCellReference()) {
                        cell.setError((short) 3);
                        break;
                    }
                    com.mirafen.sheet.Cell sheet = cell.sheet;
                    int r1 = cell.getRow1();
                    int c1 = cell.getCol1();
                    // Both offsets must be numeric; the optional height and width are coerced as
                    // counts defaulting to the base size.
                    if (s[i + 1].evaluateNumber(q) && s[i + 2].evaluateNumber(q)
                            && (argCount < 4 || s[i + 3].evaluateCount(q, height))
                            && (argCount < 5 || s[i + 4].evaluateCount(q, width))) {
                        // Offsets are truncated toward zero by the int cast, so 1.9 moves by one
                        // row.
                        int rowOffs = (int) s[i + 1].number;
                        int colOffs = (int) s[i + 2].number;
                        if (argCount >= 4) {
                            height = (int) s[i + 3].number;
                            if (argCount >= 5) {
                                width = (int) s[i + 4].number;
                            }
                        }
                        int newCol;
                        int newRow;
                        // The shifted area must have positive size and lie within zero-based
                        // columns 0 to 16383 and rows 0 to 1048575. For example, a base at
                        // zero-based row 1 with a row offset of -2 reaches row -1 and gives error
                        // code 4.
                        if (width >= 1 && height >= 1 && (newCol = c1 + colOffs) >= 0 && newCol + (width - 1) <= 16383
                                && (newRow = r1 + rowOffs) >= 0 && newRow + (height - 1) <= 1048575) {
                            if (cell.origin != null) q.currentCell = cell.origin;
                            // A 1 by 1 result becomes a single-cell reference and anything larger
                            // a range reference; both are set on the context rather than written
                            // into the cell.
                            if (width == 1 && height == 1) {
                                q.setCellReference(sheet, newRow, newCol);
                                break;
                            }
                            q.setRangeReference(sheet, newRow, newCol, newRow + height - 1, newCol + width - 1);
                            break;
                        }
                        cell.setError((short) 4);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 82: // SEARCH
                {
                    Cell cell = s[i];
                    Cell data = s[i + 1];
                    Cell startCell = s[i + 2];
                    int start = 1;
                    // The start position is one-based and defaults to 1; a non-integer start fails
                    // the call.
                    if (argCount == 3) {
                        if (!startCell.evaluateInt(q, 1)) {
                            q.fail(3, i);
                            break;
                        }
                        start = (int) startCell.number;
                    }
                    // The search text and the text searched are both coerced to text here; on
                    // failure the branch stops without further work.
                    if (!q.checkTexts(2, i)) {
                        break;
                    }
                    int idx = -1;
                    // The start is made zero-based. A start of 0 or one past the end of the text
                    // leaves idx at -1, so an empty text searched always ends in error code 3.
                    if (--start >= 0 && start < data.text.length()) {
                        // matchAt compares using the host's CharTable; the first matching index
                        // from start onward is returned.
                        idx = data.text.matchAt(CharTable.getInstance(q.engine.host), start, cell.text, 0, true, true,
                                null);
                    }
                    if (idx >= 0) {
                        // The zero-based match index is reported one-based: a match at index 2
                        // gives 3.
                        cell.setInteger(idx + 1);
                        break;
                    }
                    cell.setError((short) 3);
                    break;
                }
            case 100: // CHOOSE
                {
                    Cell cell = s[i];
                    // The index must be above 0 and below argCount, because slot 0 holds the index
                    // itself. With three operands only 1 and 2 are valid, and 2.7 is truncated to
                    // 2 by the cast.
                    if (cell.evaluateNumber(q) && cell.number > 0.0 && cell.number < argCount) {
                        cell.assign(s[i + (int) cell.number]);
                        break;
                    }
                    cell.setError((short) 3);
                    break;
                }
            case 101: // HLOOKUP
            case 102: // VLOOKUP
                {
                    Cell cell = s[i];
                    Cell data = s[i + 1];
                    cell.resolve(q);
                    // The fourth operand is coerced to a boolean defaulting to true, and the index
                    // operand must be numeric.
                    if (!cell.hasError() && (data.isArray() || data.isRangeRef()) && s[i + 2].evaluateNumber(q)
                            && (argCount < 4 || s[i + 3].evaluateBoolean(q, true, false))) {
                        int index = (int) s[i + 2].number;
                        int r1 = data.getRow1();
                        int r2 = data.getRow2();
                        int c1 = data.getCol1();
                        int c2 = data.getCol2();
                        if (data.isArray()) {
                            CellGrid grid = data.getGrid();
                            r1 = 0;
                            r2 = grid.getHeight() - 1;
                            c1 = 0;
                            c2 = grid.getWidth() - 1;
                        }
                        // The search is approximate unless a fourth operand is present and false.
                        boolean approximate = !(argCount >= 4 && !s[i + 3].isTrue());
                        // The index must fall within the table's width for VLOOKUP or its height
                        // for HLOOKUP. For example, a VLOOKUP table over zero-based columns 1 to 3
                        // accepts 1 to 3.
                        if (index >= 1 && index <= (opcode != 101 ? c2 + 1 - c1 : r2 + 1 - r1)) {
                            // Search type 0 scans down the first column and 1 across the first
                            // row; offset index - 1 picks the result column or row. In legacy mode
                            // a text lookup with index 1 asks for the match position instead of a
                            // value.
                            lookup(q, data.sheet, cell, cell, data, r1, c1, r2, c2, data.sheet, data, r1, c1, r2, c2,
                                    approximate ? (short) 1 : (short) 0, opcode != 101 ? (short) 0 : (short) 1, index - 1,
                                    index == 1 && cell.isText() && q.sheet.legacyMode);
                            break;
                        }
                        // An index below 1 gives error code 3; an index past the table edge gives
                        // error code 4.
                        if (index < 1) {
                            cell.setError((short) 3);
                            break;
                        }
                        cell.setError((short) 4);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 109: // LOG
                {
                    if (!q.checkNumbers(argCount, i)) {
                        break;
                    }
                    Cell cell1 = s[i];
                    Cell cell2 = s[i + 1];
                    // The value must be positive, and a base, when given, must be positive and not
                    // 1. Example: ln 8 / ln 2 gives 3; a single operand goes through
                    // DoubleCodec.lnOf instead.
                    if (cell1.number > 0.0 && (argCount == 1 || cell2.number > 0.0 && cell2.number != 1.0)) {
                        cell1.number = argCount != 1 ? Math.log(cell1.number) / Math.log(cell2.number)
                                : DoubleCodec.lnOf(cell1.number);
                        break;
                    }
                    // A base of exactly 1 gives error code 2; any other invalid input gives error
                    // code 6.
                    cell1.setErrorCode(argCount == 2 && cell2.number == 1.0 ? 2 : 6);
                    break;
                }
            case 115: // LEFT
                {
                    Cell cell = s[i];
                    // The count defaults to 1 and is coerced as a count; truncate keeps the first
                    // characters, so "hello" with 2 gives "he".
                    if (cell.evaluateText(q) && (argCount == 1 || s[i + 1].evaluateCount(q, 1))) {
                        cell.text.truncate(argCount < 2 ? 1 : (int) s[i + 1].number);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 116: // RIGHT
                {
                    Cell cell = s[i];
                    if (cell.evaluateText(q) && (argCount == 1 || s[i + 1].evaluateCount(q, 1))) {
                        // keepTail keeps the last characters instead, so "hello" with 2 gives
                        // "lo".
                        cell.text.keepTail(argCount < 2 ? 1 : (int) s[i + 1].number);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 120: // SUBSTITUTE
                {
                    Cell cell = s[i];
                    // The first three operands are coerced to text, and an optional fourth is
                    // coerced as a count defaulting to 0.
                    if (q.checkTexts(3, i) && (argCount == 3 || s[i + 3].evaluateCount(q, 0))) {
                        // Instance 0 stands for every occurrence in the three-operand form, so an
                        // explicit fourth operand of 0 is rejected with error code 3.
                        int instance = argCount != 4 ? 0 : (int) s[i + 3].number;
                        if (argCount == 4 && instance == 0) {
                            q.fail(4, i);
                            cell.setError((short) 3);
                            break;
                        }
                        // An empty text to replace sets error code 4 as the call's result.
                        if (s[i + 1].text.size == 0) {
                            q.setResultError((short) 4);
                            break;
                        }
                        cell.text.replaceOccurrences(s[i + 1].text, s[i + 2].text, instance);
                        // The replaced text is capped at 32767 characters like the other text
                        // results.
                        cell.text.truncate(32767);
                    }
                    break;
                }
            case 124: // FIND
                {
                    Cell cell = s[i];
                    int start = 1;
                    // Same start handling as SEARCH: one-based, defaulting to 1.
                    if (argCount == 3) {
                        if (!s[i + 2].evaluateInt(q, 1)) {
                            q.fail(3, i);
                            break;
                        }
                        start = (int) s[i + 2].number;
                    }
                    if (!q.checkTexts(2, i)) {
                        break;
                    }
                    TextBuffer searchBuf = cell.text;
                    TextBuffer haystack = s[i + 1].text;
                    int idx = -1;
                    // Unlike SEARCH, the match is done with indexOfBuffer on the text itself,
                    // without the host CharTable.
                    if (--start >= 0 && start < haystack.length()) {
                        idx = haystack.indexOfBuffer(start, searchBuf);
                    }
                    if (idx >= 0) {
                        cell.setInteger(idx + 1);
                        break;
                    }
                    cell.setError((short) 3);
                    break;
                }
            case 144: // DDB
                {
                    Cell cell = s[i];
                    if (q.checkNumbers(argCount, i)) {
                        // The factor defaults to 2 when no fifth operand is given.
                        double factor = argCount != 5 ? 2.0 : s[i + 4].number;
                        // One DDB period is computed as the variable-declining amount between
                        // period - 1 and period, with noSwitch true so there is no switch to
                        // straight line; period 3 covers 2 to 3.
                        variableDeclining(cell, cell.number, s[i + 1].number, s[i + 2].number, s[i + 3].number - 1.0,
                                s[i + 3].number, factor, true);
                    }
                    break;
                }
            case 148: // INDIRECT
                {
                    Cell cell = s[i];
                    Cell styleCell = s[i + 1];
                    // The optional style operand is coerced to a boolean defaulting to true, and
                    // the reference text must coerce to text.
                    if (argCount != 1 && !styleCell.evaluateBoolean(q, true, false) || !cell.evaluateText(q)) {
                        q.fail(argCount, i);
                        break;
                    }
                    // R1C1 style is chosen only when a second operand is present and false.
                    boolean a1Style = !(argCount != 1 && !styleCell.isTrue());
                    com.mirafen.sheet.Cell sheet = q.sheet;
                    // Without a current sheet the text cannot be resolved, so the result is error
                    // code 4.
                    if (sheet == null) {
                        cell.setError((short) 4);
                        break;
                    }
                    // A pooled scanner is pointed at the text and parsed with a new CellLookup,
                    // trying A1 syntax first. A reference spanning several sheets is not accepted.
                    TokenScanner scanner = q.engine.obtainScanner().setSource(cell.text);
                    CellLookup parser = new CellLookup();
                    if (parser.parseReference(scanner, sheet, false) && parser.firstSheet == parser.lastSheet) {
                        scanner.skipWhitespace();
                        // A sheet named in the text overrides the current one; a workbook-only
                        // reference uses that book's first sheet.
                        if (parser.firstSheet != null) {
                            sheet = parser.firstSheet;
                        } else if (parser.book != null) {
                            sheet = parser.book.getSheet(0);
                        }
                        // The whole text must be consumed; trailing characters fall through to
                        // error code 4.
                        if (scanner.atEnd()) {
                            DefinedName name = parser.name;
                            if (cell.origin != null) q.currentCell = cell.origin;
                            if (name != null) {
                                // A defined name is evaluated on the chosen sheet unless it has no
                                // definition or would be circular, which gives error code 5. The
                                // return skips the cursor reset at the end of evaluate.
                                if (name.getDefinition() != null && !q.isCircular(name)) {
                                    q.evaluateName(name, sheet, false);
                                    return;
                                }
                                q.setResultError((short) 5);
                                break;
                            }
                            CellArea area = parser.area;
                            int row1 = area.getRow1();
                            int col1 = area.getCol1();
                            int row2 = area.getRow2();
                            int col2 = area.getCol2();
                            // A reference that is not a range becomes a single-cell result,
                            // otherwise a range result, both set on the context.
                            if (!parser.reference.isRange()) {
                                q.setCellReference(sheet, row1, col1);
                                break;
                            }
                            q.setRangeReference(sheet, row1, col1, row2, col2);
                            break;
                        }
                    } else if (!a1Style && parser.parseR1C1Reference(scanner, sheet, false)
                            && parser.firstSheet == parser.lastSheet) {
                        scanner.skipWhitespace();
                        if (parser.firstSheet != null) {
                            sheet = parser.firstSheet;
                        } else if (parser.book != null) {
                            sheet = parser.book.getSheet(0);
                        }
                        if (scanner.atEnd()) {
                            DefinedName name = parser.name;
                            if (cell.origin != null) q.currentCell = cell.origin;
                            if (name != null) {
                                if (name.getDefinition() != null && !q.isCircular(name)) {
                                    q.evaluateName(name, sheet, false);
                                    return;
                                }
                                q.setResultError((short) 5);
                                break;
                            }
                            CellArea area = parser.area;
                            int row1 = area.getRow1();
                            int col1 = area.getCol1();
                            int row2 = area.getRow2();
                            int col2 = area.getCol2();
                            if (!parser.reference.isRange()) {
                                q.setCellReference(sheet, row1, col1);
                                break;
                            }
                            q.setRangeReference(sheet, row1, col1, row2, col2);
                            break;
                        }
                    }
                    // Any text that does not parse as a complete reference or name gives error
                    // code 4.
                    cell.setError((short) 4);
                    break;
                }
            case 150: // CALL
                // The call always fails and its slot is set to error code 7.
                q.fail(argCount, i);
                s[i].setError((short) 7);
                break;
            case 167: // IPMT
                {
                    Cell cell = s[i];
                    // The sixth operand is the timing flag, so at most five operands are checked
                    // as numbers.
                    if (q.checkNumbers(argCount != 6 ? argCount : 5, i)
                            && (argCount < 6 || s[i + 5].evaluateBoolean(q, false, false))) {
                        boolean isStart = argCount < 6 ? false : s[i + 5].isTrue();
                        interestPayment(cell, cell.number, s[i + 1].number, s[i + 2].number, s[i + 3].number,
                                argCount < 5 ? null : s[i + 4], isStart);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 168: // PPMT
                // Same operand pattern as IPMT, with principalPayment doing the arithmetic.
                if (q.checkNumbers(argCount != 6 ? argCount : 5, i)
                        && (argCount < 6 || s[i + 5].evaluateBoolean(q, false, false))) {
                    boolean isStart = argCount < 6 ? false : s[i + 5].isTrue();
                    principalPayment(s[i], s[i].number, s[i + 1].number, s[i + 2].number, s[i + 3].number,
                            argCount < 5 ? null : s[i + 4], isStart);
                    break;
                }
                q.fail(argCount, i);
                break;
            case 169: // COUNTA
                q.runFunction(q.engine.scratchA, argCount, i, true);
                break;
            case 183: // PRODUCT
                q.aggregateMode = 1;
                q.run(q.engine.scratchG, argCount, i);
                q.aggregateMode = 0;
                break;
            case 193: // STDEVP
                q.aggregateMode = 1;
                q.run(q.engine.varB, argCount, i);
                q.aggregateMode = 0;
                break;
            case 194: // VARP
                q.aggregateMode = 1;
                q.run(q.engine.varD, argCount, i);
                q.aggregateMode = 0;
                break;
            case 197: // TRUNC
                {
                    Cell cell1 = s[i];
                    Cell cell2 = s[i + 1];
                    // The digit count defaults to 0 and must coerce to an integer; the number goes
                    // through DoubleCodec.truncateTo with those digits.
                    if (cell1.evaluateDouble(q) && (argCount == 1 || cell2.evaluateInt(q, 0))) {
                        cell1.number = DoubleCodec.truncateTo(cell1.number, argCount < 2 ? 0 : (int) cell2.number, false);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 204: // USDOLLAR
                {
                    Cell cell = s[i];
                    // Unlike DOLLAR, the missing-decimals default is the fixed 2 and the symbols
                    // do not come from the formatter.
                    if (q.checkNumbers(argCount, i) && (argCount < 2 || s[i + 1].evaluateInt(q, 2))) {
                        int decimals = argCount >= 2 ? (int) s[i + 1].number : 2;
                        if (decimals > 127) {
                            cell.setError((short) 3);
                            break;
                        }
                        if (decimals < 0) {
                            cell.number = DoubleCodec.roundTo(cell.number, decimals);
                            decimals = 0;
                        }
                        q.formatBuffer.clear();
                        // Negatives are written as "($", the digits of the absolute value, then
                        // ")"; for -12.5 the buffer starts "($" and ends with ")".
                        if (cell.number < 0.0) {
                            q.formatBuffer.appendString("($");
                            q.formatBuffer.appendNumber(-cell.number, true, decimals, q.engine.host);
                            q.formatBuffer.appendChar(')');
                        } else {
                            q.formatBuffer.appendChar('$');
                            q.formatBuffer.appendNumber(cell.number, true, decimals, q.engine.host);
                        }
                        q.formatBuffer.truncate(32767);
                        cell.setText(q.formatBuffer);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 219: // ADDRESS
                // Row and column must be numeric; the optional absolute mode is a count defaulting
                // to 1, the style a boolean defaulting to true and the sheet name a string
                // defaulting to empty.
                if (s[i].evaluateNumber(q) && s[i + 1].evaluateNumber(q) && (argCount < 3 || s[i + 2].evaluateCount(q, 1))
                        && (argCount < 4 || s[i + 3].evaluateBoolean(q, true, false))
                        && (argCount < 5 || s[i + 4].evaluateString(q, ""))) {
                    int row = (int) s[i].number;
                    int col = (int) s[i + 1].number;
                    // Absolute mode 1 to 4 becomes 0 to 3; bit value 2 drives the first flag given
                    // to writeReference and bit value 1 the second, so mode 1 passes both true and
                    // mode 4 both false.
                    int absMode = argCount < 3 ? 0 : (int) s[i + 2].number - 1;
                    boolean a1Style = argCount < 4 ? true : s[i + 3].isTrue();
                    FormatBuffer buf = q.formatBuffer;
                    buf.clear();
                    if (argCount >= 5) {
                        // The sheet name is wrapped in single quotes when Workbook.isValidName
                        // rejects it, and appendQuotedBuffer is told whether quoting is on; a "!"
                        // separates it from the cell part.
                        boolean quoted = !com.mirafen.sheet.Workbook.isValidName(s[i + 4].text.toString());
                        if (quoted) {
                            buf.appendChar('\'');
                        }
                        buf.appendQuotedBuffer(CharTable.getInstance(q.engine.host), s[i + 4].text, quoted);
                        if (quoted) {
                            buf.appendChar('\'');
                        }
                        buf.appendChar('!');
                    }
                    // Only A1 style with row 1 to 1048576, column 1 to 16384 and mode 1 to 4
                    // produces text; the position is made zero-based for writeReference.
                    // Everything else, R1C1 style included, gives error code 3.
                    if (row >= 1 && row <= 1048576 && col >= 1 && col <= 16384 && absMode >= 0 && absMode <= 3 && a1Style) {
                        ObjectCopier.writeReference(row - 1, col - 1, (absMode & 2) == 0, (absMode & 1) == 0, buf);
                        s[i].setText(buf);
                        break;
                    }
                    s[i].setError((short) 3);
                    break;
                }
                q.fail(argCount, i);
                break;
            case 220: // DAYS360
                {
                    Cell cell = s[i];
                    // The optional third operand is coerced to a boolean selecting the European
                    // method, defaulting to false.
                    if (q.checkNumbers(argCount, i) && (argCount < 3 || s[i + 2].evaluateBoolean(q, false, false))) {
                        boolean european = argCount >= 3 ? s[i + 2].isTrue() : false;
                        // dateA and dateB are scratch dates on the context reused by each call;
                        // serials that decodeSerial rejects give error code 6.
                        JapaneseDate start = q.dateA;
                        JapaneseDate end = q.dateB;
                        if (start.decodeSerial(cell.number, 0) && end.decodeSerial(s[i + 1].number, 0)) {
                            cell.setNumber(countDays360(start, end, european));
                            break;
                        }
                        cell.setError((short) 6);
                    }
                    break;
                }
            case 222: // VDB
                // The seventh operand is the no-switch flag, so at most six operands are checked
                // as numbers; the factor in the sixth defaults to 2.
                if (q.checkNumbers(argCount != 7 ? argCount : 6, i)
                        && (argCount < 7 || s[i + 6].evaluateBoolean(q, false, false))) {
                    boolean noSwitch = argCount == 7 && s[i + 6].isTrue();
                    double factor = argCount < 6 ? 2.0 : s[i + 5].number;
                    variableDeclining(s[i], s[i].number, s[i + 1].number, s[i + 2].number, s[i + 3].number,
                            s[i + 4].number, factor, noSwitch);
                    break;
                }
                q.fail(argCount, i);
                break;
            case 247: // DB
                {
                    Cell cost = s[i];
                    Cell salvage = s[i + 1];
                    Cell life = s[i + 2];
                    Cell period = s[i + 3];
                    Cell month = s[i + 4];
                    // Cost, salvage and life must be numbers, the period a whole number, and the
                    // month count defaults to 12.
                    if (q.checkNumbers(3, i) && period.evaluateWhole(q) && (argCount == 4 || month.evaluateCount(q, 12))) {
                        int periodNumber = (int) period.number;
                        int months = argCount <= 4 ? 12 : (int) month.number;
                        // Cost and salvage must not be negative, life must be positive, and months
                        // must be 1 to 12. The period runs from 1 to life, or to life + 1 when
                        // months is below 12, since the partial first year pushes the last share
                        // into an extra period.
                        if (!cost.isNegative() && !salvage.isNegative() && !(life.number <= 0.0) && periodNumber >= 1
                                && !(periodNumber > life.number + (months >= 12 ? 0 : 1)) && months >= 1 && months <= 12) {
                            // A zero cost, or a salvage equal to cost, gives zero depreciation
                            // without computing a rate.
                            if (!cost.isZero() && cost.number != salvage.number) {
                                // rate = 1 - (salvage / cost)^(1 / life), passed through roundTo
                                // with 3. Example: cost 1000, salvage 100, life 6 gives 1 -
                                // 0.1^(1/6), about 0.3187 before rounding.
                                double rate = DoubleCodec.roundTo(1.0 - Math.pow(salvage.number / cost.number, 1.0 / life.number), 3);
                                // The first period is prorated by months / 12; with months 7 it is
                                // cost * rate * 7 / 12.
                                double depreciation = cost.number * rate * months / 12.0;
                                double total = depreciation;
                                // Each later period depreciates the remaining value, cost minus
                                // the running total, at the rate. The period past life, reachable
                                // only when months is below 12, takes the remaining (12 - months)
                                // / 12 share.
                                for (int p = 2; p <= periodNumber; p++) {
                                    if (p > life.number) {
                                        depreciation = (cost.number - total) * rate * (12 - months) / 12.0;
                                    } else {
                                        depreciation = (cost.number - total) * rate;
                                    }
                                    total += depreciation;
                                }
                                // Only the requested period's amount replaces the cost in the
                                // first slot.
                                cost.number = depreciation;
                                break;
                            }
                            cost.setZero();
                            break;
                        }
                        cost.setError((short) 6);
                        break;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 255: // add-in or user-defined function
                {
                    Cell c0 = s[i];
                    // A slot that is not an external call is left unchanged.
                    if (!c0.isExternalCall()) {
                        break;
                    }
                    BaseFunction external = c0.externalFunction;
                    // The first slot holds the external function itself, so the real argument
                    // count is one less.
                    argCount--;
                    // Within the function's min and max, the cursor moves to the first real
                    // argument and the function evaluates. The result it leaves in c0.next is
                    // copied back into c0.
                    if (argCount >= external.minArgs && argCount <= external.maxArgs) {
                        q.cursor = c0.next;
                        external.evaluate(q, argCount);
                        c0.assign(c0.next);
                        break;
                    }
                    // Too many arguments give error code 3; too few give error code 7.
                    if (argCount >= external.minArgs) {
                        c0.setErrorCode(3);
                        break;
                    }
                    c0.setErrorCode(7);
                    break;
                }
            case 321: // SUMSQ
                q.run(q.engine.sumSq, argCount, i);
                break;
            case 336: // CONCATENATE
                {
                    FormatBuffer buf = q.formatBuffer;
                    buf.clear();
                    // n counts the operands appended so far; once it reaches argCount the joined
                    // text is capped at 32767 characters, stored and the switch is left.
                    int n = 0;
                    while (true) {
                        if (n == argCount) {
                            buf.truncate(32767);
                            s[i].setText(buf);
                            break dispatch;
                        }
                        // The first operand that cannot be coerced to text stops the loop and
                        // fails the whole call.
                        if (!s[i + n].evaluateText(q)) {
                            break;
                        }
                        buf.appendBuffer(s[i + n].text);
                        n++;
                    }
                    q.fail(argCount, i);
                    break;
                }
            case 345: // SUMIF
                {
                    Cell range = s[i];
                    Cell criteria = s[i + 1];
                    Cell sumRange = s[i + 2];
                    // An array criterion yields an array of sums, one per criterion element, built
                    // in the criteria grid.
                    boolean isArray = criteria.isArray();
                    // A pending grid is copied into a grid of the criterion's own. A new grid is
                    // made when the pending grid is the same object as grid or grid is absent, so
                    // copyFrom never copies a grid onto itself.
                    if (isArray && criteria.hasPendingGrid()) {
                        if (criteria.pendingGrid == criteria.grid || criteria.grid == null) {
                            criteria.grid = new CellGrid();
                        }
                        criteria.grid.copyFrom(criteria.pendingGrid);
                    }
                    criteria.resolve(q);
                    // A scalar criterion must be a number, text or boolean, the range must be a
                    // range reference, and a sum range must be a range reference within the sheet
                    // limits. Failing any of these fails the call and sets error code 3 on the
                    // range unless it already holds an error.
                    if (!isArray && !criteria.isNumber() && !criteria.isText() && !criteria.isBoolean() || !range.isRangeRef()
                            || argCount >= 3 && (!sumRange.isRangeRef() || sumRange.getRow1() + sumRange.getRowCount() > 1048576
                                    || sumRange.getCol1() + sumRange.getColCount() > 16384)) {
                        q.fail(argCount, i);
                        if (!range.hasError()) {
                            range.setError((short) 3);
                        }
                    } else if (argCount < 3) {
                        // Without a sum range the matched cells of the range itself are summed.
                        sumRange.copyFrom(range);
                    }
                    for (int row = 0; row < (isArray ? criteria.grid.getHeight() : 1); row++) {
                        for (int col = 0; col < (isArray ? criteria.grid.getWidth() : 1); col++) {
                            CellValue result;
                            if (isArray) {
                                // Each criterion element is copied into the criteria cell for
                                // matching, and its grid element receives the sum; a scalar
                                // criterion sums into the first slot.
                                criteria.setValue(result = criteria.grid.getCell(row, col));
                            } else {
                                result = range;
                            }
                            criteria.resolve(q);
                            // Every result starts at 0, so a criterion with no matches sums to 0.
                            result.setNumber(0.0);
                            if (criteria.isNumber() || criteria.isText() || criteria.isBoolean()) {
                                // rangeIterator and criteriaMatcher are shared on the context and
                                // are reset for each criterion before walking the range.
                                q.rangeIterator.reset(range.sheet, range.getRow1(), range.getCol1(), range.getRow2(),
                                        range.getCol2());
                                if (q.rangeIterator.first()) {
                                    q.criteriaMatcher.setCriteria(criteria);
                                    do {
                                        if (q.criteriaMatcher.matches(q.rangeIterator.current, q.sheet.legacyMode)) {
                                            // The summed cell sits at the same offset from the sum
                                            // range's top-left as the matched cell from the
                                            // range's top-left. With range starting at zero-based
                                            // row 1 and sum range at row 4, a match at row 3 reads
                                            // row 6; only the sum range's corner is used.
                                            CellData sumCell = sumRange.sheet.getCell(
                                                    sumRange.getRow1() + (q.rangeIterator.row - range.getRow1()),
                                                    sumRange.getCol1() + (q.rangeIterator.column - range.getCol1()));
                                            if (sumCell != null) {
                                                // Numeric cells add, other values are skipped, and
                                                // an error cell stops the walk for this criterion
                                                // and becomes its result.
                                                if (sumCell.isNumber()) {
                                                    result.number += sumCell.number;
                                                } else if (sumCell.hasError()) {
                                                    result.setError(sumCell.getErrorCode());
                                                    break;
                                                }
                                            }
                                        }
                                    } while (q.rangeIterator.next());
                                }
                            }
                        }
                    }
                    // For an array criterion the grid of sums is copied into the first slot as the
                    // result.
                    if (isArray) {
                        range.ensureGrid(criteria.grid.getHeight(), criteria.grid.getWidth());
                        range.grid.copyFrom(criteria.grid);
                    }
                    break;
                }
            case 369: // averages the values whose criteria cell matches
                {
                    Cell range = s[i];
                    Cell criteria = s[i + 1];
                    Cell averageRange = s[i + 2];
                    boolean isArray = criteria.isArray();
                    // Criteria handling matches SUMIF: a pending grid is copied into a grid of the
                    // criterion's own before matching.
                    if (isArray && criteria.hasPendingGrid()) {
                        if (criteria.pendingGrid == criteria.grid || criteria.grid == null) {
                            criteria.grid = new CellGrid();
                        }
                        criteria.grid.copyFrom(criteria.pendingGrid);
                    }
                    criteria.resolve(q);
                    // Same validation as SUMIF, with the averaging range in place of the sum
                    // range.
                    if (!isArray && !criteria.isNumber() && !criteria.isText() && !criteria.isBoolean() || !range.isRangeRef()
                            || argCount >= 3 && (!averageRange.isRangeRef()
                                    || averageRange.getRow1() + averageRange.getRowCount() > 1048576
                                    || averageRange.getCol1() + averageRange.getColCount() > 16384)) {
                        q.fail(argCount, i);
                        if (!range.hasError()) {
                            range.setError((short) 3);
                        }
                    } else if (argCount < 3) {
                        // Without an averaging range the matched cells of the range itself are
                        // averaged.
                        averageRange.assign(range);
                    }
                    // count holds only the numeric matches of the current criterion; its total is
                    // divided by it at the end of each iteration.
                    int count = 0;
                    CellValue result = range;
                    for (int row = 0; row < (isArray ? criteria.grid.getHeight() : 1); row++) {
                        for (int col = 0; col < (isArray ? criteria.grid.getWidth() : 1); col++) {
                            // Reset for each criterion element so counts never carry over between
                            // elements.
                            count = 0;
                            if (isArray) {
                                criteria.setValue(result = criteria.grid.getCell(row, col));
                            } else {
                                result = range;
                            }
                            criteria.resolve(q);
                            result.setNumber(0.0);
                            if (criteria.isNumber() || criteria.isText() || criteria.isBoolean()) {
                                q.rangeIterator.reset(range.sheet, range.getRow1(), range.getCol1(), range.getRow2(),
                                        range.getCol2());
                                if (q.rangeIterator.first()) {
                                    q.criteriaMatcher.setCriteria(criteria);
                                    do {
                                        if (q.criteriaMatcher.matches(q.rangeIterator.current, q.sheet.legacyMode)) {
                                            // The averaged cell is found by the same top-left
                                            // offset mapping as in SUMIF.
                                            CellData valueCell = averageRange.sheet.getCell(
                                                    averageRange.getRow1() + (q.rangeIterator.row - range.getRow1()),
                                                    averageRange.getCol1() + (q.rangeIterator.column - range.getCol1()));
                                            if (valueCell != null) {
                                                if (valueCell.isNumber()) {
                                                    result.number += valueCell.number;
                                                    count++;
                                                } else if (valueCell.hasError()) {
                                                    result.setError(valueCell.getErrorCode());
                                                    // Zeroing the count after an error keeps the
                                                    // division below from touching the stored error.
                                                    count = 0;
                                                    break;
                                                }
                                            }
                                        }
                                    } while (q.rangeIterator.next());
                                }
                            }
                            // Example: matched values 4 and 6 give 10 / 2 = 5. With no numeric
                            // matches the result stays 0 rather than an error.
                            if (count != 0) {
                                result.number /= (double) count;
                            }
                        }
                    }
                    // For an array criterion the grid of averages is copied into the first slot as
                    // the result.
                    if (isArray) {
                        range.ensureGrid(criteria.grid.getHeight(), criteria.grid.getWidth());
                        range.grid.copyFrom(criteria.grid);
                    }
                    break;
                }
            case 480: // IFERROR
                {
                    // The delegate is created on first use and cached on the context; the other
                    // delegating branches below do the same.
                    if (q.ifErrorFn == null) {
                        q.ifErrorFn = new IfErrorFunction();
                    }
                    int remaining = argCount;
                    // One frame is popped for each operand beyond the first before the delegate
                    // evaluates with the full count.
                    while (--remaining > 0) {
                        q.popFrame();
                    }
                    q.ifErrorFn.evaluate(q, argCount);
                    break;
                }
            case 481: // COUNTIFS
                {
                    if (q.countIfsFn == null) {
                        q.countIfsFn = new CountIfsFunction();
                    }
                    int remaining = argCount;
                    while (--remaining > 0) {
                        q.popFrame();
                    }
                    q.countIfsFn.evaluate(q, argCount);
                    break;
                }
            case 482: // SUMIFS
                {
                    Cell cell1 = s[i];
                    Cell cell2 = s[i + 1];
                    Cell cell3 = s[i + 2];
                    if (q.sumIfsFn == null) {
                        q.sumIfsFn = new SumIfsFunction();
                    }
                    // Same frame popping as IFERROR before delegating.
                    int remaining = argCount;
                    while (--remaining > 0) {
                        q.popFrame();
                    }
                    q.sumIfsFn.evaluate(q, argCount);
                    break;
                }
            case 483: // AVERAGEIF
                {
                    if (q.averageIfFn == null) {
                        q.averageIfFn = new AverageIfFunction();
                    }
                    // Same frame popping as IFERROR before delegating.
                    int remaining = argCount;
                    while (--remaining > 0) {
                        q.popFrame();
                    }
                    q.averageIfFn.evaluate(q, argCount);
                    break;
                }
            case 484: // AVERAGEIFS
                {
                    if (q.averageIfsFn == null) {
                        q.averageIfsFn = new AverageIfsFunction();
                    }
                    // Same frame popping as IFERROR before delegating.
                    int remaining = argCount;
                    while (--remaining > 0) {
                        q.popFrame();
                    }
                    q.averageIfsFn.evaluate(q, argCount);
                    break;
                }
            case 498: // rounds down to a multiple, a negative mode rounds up
                {
                    Cell cell;
                    if ((cell = s[i]) == null) {
                        break;
                    }
                    Cell significance = argCount == 1 ? null : s[i + 1];
                    Cell mode = argCount != 3 ? null : s[i + 2];
                    // Without a significance operand a fresh cell holding 1 is used.
                    if (significance == null) {
                        significance = new Cell(q, q.engine.host);
                        significance.setInteger(1);
                    }
                    // A zero significance leaves a zero value as is and gives error code 2 for any
                    // other value.
                    if (significance.isZero()) {
                        if (!cell.isZero()) {
                            cell.setError((short) 2);
                        }
                        break;
                    }
                    // Example with significance 2 and value -5.5: the quotient is -2.75, so a
                    // negative mode rounds to -2 * 2 = -4 and otherwise to -3 * 2 = -6.
                    if (mode != null && mode.number < 0.0) {
                        cell.number = DoubleCodec.ceilOf(cell.number / significance.number) * significance.number;
                        break;
                    }
                    cell.number = DoubleCodec.floorOf(cell.number / significance.number) * significance.number;
                    break;
                }
            case 499: // rounds down to a multiple of the absolute significance
                {
                    Cell cell;
                    if ((cell = s[i]) == null) {
                        break;
                    }
                    Cell significance = argCount == 1 ? null : s[i + 1];
                    if (significance == null) {
                        significance = new Cell(q, q.engine.host);
                        significance.setInteger(1);
                    }
                    if (significance.isZero()) {
                        if (!cell.isZero()) {
                            cell.setError((short) 2);
                        }
                        break;
                    }
                    // The significance sign is dropped, so -2 acts like 2: 5.5 becomes 2 * 2 = 4.
                    significance.number = Math.abs(significance.number);
                    cell.number = DoubleCodec.floorOf(cell.number / significance.number) * significance.number;
                    break;
                }
            case 500: // rounds up to a multiple, a negative mode rounds down
                {
                    Cell cell;
                    if ((cell = s[i]) == null) {
                        break;
                    }
                    Cell significance = argCount == 1 ? null : s[i + 1];
                    Cell mode = argCount != 3 ? null : s[i + 2];
                    if (significance == null) {
                        significance = new Cell(q, q.engine.host);
                        significance.setInteger(1);
                    }
                    if (significance.isZero()) {
                        if (!cell.isZero()) {
                            cell.setError((short) 2);
                        }
                        break;
                    }
                    // Example with significance 2 and value 5.5: the quotient is 2.75, so a
                    // negative mode gives 2 * 2 = 4 and otherwise 3 * 2 = 6.
                    if (mode != null && mode.number < 0.0) {
                        cell.number = DoubleCodec.floorOf(cell.number / significance.number) * significance.number;
                        break;
                    }
                    cell.number = DoubleCodec.ceilOf(cell.number / significance.number) * significance.number;
                    break;
                }
            case 501:
            case 502: // round up to a multiple of the absolute significance
                {
                    Cell cell;
                    if ((cell = s[i]) == null) {
                        break;
                    }
                    Cell significance = argCount == 1 ? null : s[i + 1];
                    if (significance == null) {
                        significance = new Cell(q, q.engine.host);
                        significance.setInteger(1);
                    }
                    if (significance.isZero()) {
                        if (!cell.isZero()) {
                            cell.setError((short) 2);
                        }
                        break;
                    }
                    // The significance sign is dropped, so 5.5 with -2 gives 3 * 2 = 6.
                    significance.number = Math.abs(significance.number);
                    cell.number = DoubleCodec.ceilOf(cell.number / significance.number) * significance.number;
                    break;
                }
            case 503: // converts a number to text in the given radix
                {
                    Cell cell;
                    if ((cell = s[i]) == null) {
                        break;
                    }
                    Cell radix = s[i + 1];
                    Cell minLength = argCount == 2 ? null : s[i + 2];
                    // A non-numeric value gives error code 3.
                    if (!cell.isNumber()) {
                        cell.setError((short) 3);
                        break;
                    }
                    // The value must not be negative, the radix must be 2 to 36 and the minimum
                    // length 0 to 255, otherwise error code 6.
                    if (!(cell.number < 0.0) && !(radix.number < 2.0) && !(radix.number > 36.0)
                            && (minLength == null || !(minLength.number < 0.0) && !(minLength.number > 255.0))) {
                        // Fractions are dropped by the int cast, so 10.9 converts as 10.
                        int value = (int) cell.number;
                        String s2 = "";
                        if (radix.number == 2.0) {
                            s2 = Integer.toBinaryString(value).toUpperCase();
                        } else if (radix.number == 8.0) {
                            s2 = Integer.toOctalString(value).toUpperCase();
                        } else if (radix.number == 16.0) {
                            s2 = Integer.toHexString(value).toUpperCase();
                        } else {
                            s2 = Integer.toString(value, (int) radix.number).toUpperCase();
                        }
                        // Zeros are prefixed until the minimum length is reached: 255 in radix 16
                        // is "FF", and with a minimum length of 4 it becomes "00FF".
                        while (minLength != null && minLength.number > s2.length()) {
                            s2 = "0" + s2;
                        }
                        cell.setString(s2);
                        break;
                    }
                    cell.setError((short) 6);
                    break;
                }
            default:
                // Opcodes without a branch set error code 8 on the first slot.
                q.cellStack[i].setError((short) 8);
                break;
        }
        // The cursor returns to the first slot, which now holds the result, so later tokens see
        // one value where the operands were. The name path of INDIRECT returns before this line.
        q.cursor = q.cellStack[i];
    }

    /**
     * FV: stores the future value of an investment in the cell.
     */
    public static void futureValue(Cell cell, double rate, double periods, double payment, Cell presentValue,
            boolean atStart) {
        try {
            // Zero rate: the result is the negated linear sum; payment -100 over 10 periods with
            // no present value gives 1000.
            if (rate == 0.0) {
                double total = periods * payment;
                if (presentValue != null) {
                    total += presentValue.number;
                }
                cell.setNumber(-total);
            } else {
                double growth = rate + 1.0;
                double pow = Math.pow(growth, periods);
                // presentValue.number is read before cell is written, so a caller may pass the
                // same cell for both, as interestPayment does; null counts as zero.
                double grown = presentValue == null ? 0.0 : presentValue.number * pow;
                double adjusted = payment;
                if (atStart) {
                    adjusted *= growth;
                }
                // Worked example: rate 0.05, periods 2, payment -100 at end, no present value
                // gives pow 1.1025 and -(-100 * 2.05) = 205.
                cell.setNumber(-(grown + adjusted * ((pow - 1.0) / rate)));
            }
        } catch (ArithmeticException err) {
            cell.setError((short) 6);
        }
    }

    /**
     * IPMT: stores the interest part of the payment for the given period in the cell.
     */
    public static void interestPayment(Cell cell, double rate, double period, double periods, double presentValue,
            Cell futureValue, boolean atStart) {
        double previousPeriod = period - 1.0;
        // The period must lie between 1 and periods, with periods positive, otherwise error code
        // 6.
        if (!(period < 1.0) && !(periods <= 0.0) && !(period > periods)) {
            // With payments at the start, any period below 2 carries no interest and gives 0.
            if (atStart && period < 2.0) {
                cell.setNumber(0.0);
            } else {
                // The full payment is computed first, then the balance after period - 1 payments
                // via futureValue with the present value placed in cell. The interest is that
                // balance times rate. Example: rate 0.1, period 1, periods 2, present value 1000
                // gives payment -576.19, balance -1000, interest -100.
                payment(cell, rate, periods, presentValue, futureValue, atStart);
                if (cell.isNumber()) {
                    double payment = cell.number;
                    cell.number = presentValue;
                    futureValue(cell, rate, previousPeriod, payment, cell, atStart);
                    if (cell.isNumber()) {
                        if (atStart) {
                            // With payments at the start the balance is first discounted by one
                            // period, then multiplied by the rate.
                            cell.number /= rate + 1.0;
                        }
                        cell.number *= rate;
                    }
                }
            }
        } else {
            cell.setError((short) 6);
        }
    }

    /**
     * IRR: searches a rate that brings the net present value of the cash flows to zero.
     */
    public void internalRateOfReturn(EvalContext q, Cell[] s, int i, int argCount) {
        boolean bracketed = false;
        Cell cell = s[i];
        Cell guessCell = s[i + 1];
        // The guess defaults to 0.1, and a zero guess is also replaced by 0.1; a guess at or below
        // -1 gives error code 6.
        double guess = 0.1;
        if (argCount == 2) {
            if (!guessCell.evaluateDouble(q)) {
                q.fail(2, i);
                return;
            }
            guess = guessCell.number;
        }
        if (guess == 0.0) {
            guess = 0.1;
        } else if (guess <= -1.0) {
            cell.setError((short) 6);
            return;
        }
        double rate0 = guess;
        // scratchF.computeWith gives the value at a rate whose zero the search looks for; an exact
        // zero at the guess is returned at once.
        double value0 = q.engine.scratchF.computeWith(q, s, i, 1, rate0);
        if (Math.abs(value0) == 0.0) {
            cell.setNumber(rate0);
            return;
        }
        double rate1 = 0.0;
        double value1 = 0.0;
        double upper = guess;
        double lower = guess;
        // The probe step starts at 1% of the guess's size plus 0.001 and grows by 25% each round;
        // a guess of 0.1 starts with 0.002.
        double step = Math.abs(guess) / 100.0 + 0.001;
        boolean lowerClamped = false;
        // Step 1 - look for a rate whose value has the opposite sign
        for (int n = 1; n <= 25; n++) {
            upper += step;
            // Upward probes above 100 are skipped.
            if (upper <= 100.0) {
                value1 = q.engine.scratchF.computeWith(q, s, i, 1, upper);
                if (Math.abs(value1) == 0.0) {
                    cell.setNumber(upper);
                    return;
                }
                // True exactly when the two values have opposite signs: value0 -3 with value1 2
                // compares true with true and the root is bracketed.
                if ((value0 < 0.0) == (value1 > 0.0)) {
                    bracketed = true;
                    rate1 = upper;
                    break;
                }
            }
            lower -= step;
            // The lower probe is clamped once to just above -1; after that it falls below -1 and
            // the check that follows skips further downward probes.
            if (lower <= -1.0 && !lowerClamped) {
                lower = -0.99999999999999;
                lowerClamped = true;
            }
            if (lower > -1.0) {
                value1 = q.engine.scratchF.computeWith(q, s, i, 1, lower);
                if (Math.abs(value1) == 0.0) {
                    cell.setNumber(lower);
                    return;
                }
                if ((value0 < 0.0) == (value1 > 0.0)) {
                    bracketed = true;
                    rate1 = lower;
                    break;
                }
            }
            step *= 1.25;
        }
        // With no sign change found in 25 rounds, both ends restart at the guess and the secant
        // branch is used.
        if (!bracketed) {
            rate1 = rate0;
            value1 = value0;
        }
        // Step 2 - bisection when bracketed, otherwise secant steps
        long iterations = 0L;
        while (true) {
            double next;
            if (bracketed) {
                // Bisection: the midpoint is accepted once it is within 1e-14 of rate0.
                next = (rate0 + rate1) / 2.0;
                if (Math.abs(next - rate0) <= 1e-14) {
                    cell.setNumber(next);
                    return;
                }
            } else {
                // The secant formula needs two different values, so rate1 is nudged by 1e-14 until
                // they differ; these nudges use the same budget of 50 iterations.
                while (value1 == value0 && ++iterations <= 50L) {
                    rate1 += 1e-14;
                    value1 = q.engine.scratchF.computeWith(q, s, i, 1, rate1);
                }
                // Secant step from the two points; a result at or below -1 or above 100 stops the
                // search with error code 6.
                next = rate1 - (rate0 - rate1) * value1 / (value0 - value1);
                if (next <= -1.0 || next > 100.0) {
                    break;
                }
            }
            // At most 50 iterations in all, counting nudges, before error code 6.
            if (++iterations > 50L) {
                break;
            }
            double value = q.engine.scratchF.computeWith(q, s, i, 1, next);
            if (Math.abs(value) == 0.0) {
                cell.setNumber(next);
                return;
            }
            // When the new value has the same sign as value0, the old second point takes the first
            // place, so once a sign change is seen the two points stay on opposite sides.
            if ((value < 0.0) == (value0 < 0.0)) {
                rate0 = rate1;
                value0 = value1;
            }
            // A sign change between the new point and value0 switches to bisection for the
            // remaining iterations.
            if ((value < 0.0) == (value0 > 0.0)) {
                bracketed = true;
            }
            rate1 = next;
            value1 = value;
        }
        cell.setError((short) 6);
    }

    /**
     * NPER: stores the number of periods of an investment in the cell.
     */
    public static void numberOfPeriods(Cell cell, double rate, double payment, double presentValue, Cell futureValue,
            boolean atStart) {
        // Zero rate: periods = -(presentValue + futureValue) / payment, so 1000 with payment -100
        // gives 10; a zero payment gives error code 2.
        if (rate == 0.0) {
            if (payment == 0.0) {
                cell.setError((short) 2);
                return;
            }
            double total = presentValue;
            if (futureValue != null) {
                total += futureValue.number;
            }
            cell.setNumber(-total / payment);
        } else {
            try {
                double adjusted = payment;
                double growth = rate + 1.0;
                if (atStart) {
                    adjusted *= growth;
                }
                // Solves (1 + rate)^n = (payment / rate - futureValue) / (presentValue + payment /
                // rate). Example: rate 0.1, payment -200, present value 1000 gives -2000 / -1000 =
                // 2, and ln 2 / ln 1.1 is about 7.27.
                double ratio = adjusted / rate;
                double numerator = ratio;
                if (futureValue != null) {
                    numerator -= futureValue.number;
                }
                cell.setNumber(Math.log(numerator / (presentValue + ratio)) / Math.log(growth));
            } catch (ArithmeticException err) {
                cell.setError((short) 6);
            }
        }
    }

    /**
     * NPV: discounts the remaining operands with the rate in the first one.
     */
    public void netPresentValue(EvalContext q, Cell[] s, int i, int argCount) {
        Cell cell = s[i];
        // The rate is coerced and stored as 1 + rate on the shared scratch aggregator, 1.1 for
        // 10%. It then runs over the cash-flow operands from i + 1, whose result in s[i + 1] is
        // copied into s[i].
        if (cell.evaluateDouble(q)) {
            q.engine.scratchF.ratio = 1.0 + cell.number;
            q.run(q.engine.scratchF, argCount - 1, i + 1);
            s[i].assign(s[i + 1]);
        } else {
            q.fail(argCount, i);
        }
    }

    /**
     * PMT: stores the payment per period in the cell.
     */
    public static void payment(Cell cell, double rate, double periods, double presentValue, Cell futureValue,
            boolean atStart) {
        // Zero periods give error code 2 before any division.
        if (periods == 0.0) {
            cell.setError((short) 2);
            return;
        }
        try {
            double value = presentValue;
            double result;
            if (rate == 0.0) {
                if (futureValue != null) {
                    value += futureValue.number;
                }
                // Zero rate: the present and future values are spread evenly, so 1200 over 12
                // periods gives -100.
                result = value / -periods;
            } else {
                double growth = rate + 1.0;
                if (futureValue != null) {
                    // The future value is discounted to the present and added to presentValue. The
                    // sum times -rate / (1 - (1 + rate)^-periods) is the payment: 1000 at 0.1 over
                    // 2 periods gives about -576.19.
                    value += futureValue.number / Math.pow(growth, periods);
                }
                result = value * (-rate / (1.0 - Math.pow(growth, -periods)));
                if (atStart) {
                    // Payments at the start come one period earlier, so the end-of-period payment
                    // is divided by 1 + rate; -576.19 becomes about -523.81.
                    result /= growth;
                }
            }
            cell.setNumber(result);
        } catch (ArithmeticException err) {
            cell.setError((short) 6);
        }
    }

    /**
     * PPMT: stores the principal part of the payment for the given period in the cell.
     */
    public static void principalPayment(Cell cell, double rate, double period, double periods, double presentValue,
            Cell futureValue, boolean atStart) {
        // The interest share is computed into cell first and then overwritten by the full payment;
        // the principal is their difference. Example: -576.19 - (-100) = -476.19. An error from
        // either step stays in cell.
        interestPayment(cell, rate, period, periods, presentValue, futureValue, atStart);
        if (cell.isNumber()) {
            double interest = cell.number;
            payment(cell, rate, periods, presentValue, futureValue, atStart);
            if (cell.isNumber()) {
                cell.number -= interest;
            }
        }
    }

    /**
     * PV: stores the present value of an investment in the cell.
     */
    public static void presentValue(Cell cell, double rate, double periods, double payment, Cell futureValue,
            boolean atStart) {
        // Zero rate: the negated sum of all payments and the future value; 10 payments of -100
        // give 1000.
        if (rate == 0.0) {
            double total = periods * payment;
            if (futureValue != null) {
                total += futureValue.number;
            }
            cell.setNumber(-total);
            return;
        }
        double growth = rate + 1.0;
        double pow = Math.pow(growth, periods);
        // A zero growth factor, as with rate -1, would be divided by below, so it gives error code
        // 2.
        if (pow == 0.0) {
            cell.setError((short) 2);
            return;
        }
        try {
            double adjusted = payment;
            if (atStart) {
                adjusted *= growth;
            }
            // The payments are grown to the end, the future value added and the total discounted
            // by pow. Example: rate 0.1, 2 payments of -100 give -210, then -210 / 1.21 negated is
            // about 173.55.
            double total = adjusted * (pow - 1.0) / rate;
            if (futureValue != null) {
                total += futureValue.number;
            }
            cell.setNumber(-(total / pow));
        } catch (ArithmeticException err) {
            cell.setError((short) 6);
        }
    }

    public FinancialFunction(BaseFunction f, int totalArgs, short beforeArgs, int afterArgs) {
        super(f, totalArgs, beforeArgs, afterArgs);
        // The opcode is read from the function so that evaluate, and copies made by duplicate,
        // dispatch on the same branch.
        opcode = f.opcode;
    }

    /**
     * Declining balance depreciation between two periods; switches to straight line unless noSwitch is set.
     */
    public static void variableDeclining(Cell cell, double cost, double salvage, double life, double startPeriod,
            double endPeriod, double factor, boolean noSwitch) {
        // Cost and salvage must not be negative, factor and life must be positive, and 0 <=
        // startPeriod <= endPeriod <= life; anything else gives error code 6.
        if (!(cost < 0.0) && !(salvage < 0.0) && !(factor <= 0.0) && !(life <= 0.0) && !(startPeriod < 0.0)
                && !(startPeriod > endPeriod) && !(endPeriod > life)) {
            try {
                // The per-period declining rate is factor / life; factor 2 over life 10 gives 0.2.
                double rate = factor / life;
                double switchPeriod = 0.0;
                double originalEnd = 0.0;
                if (!noSwitch) {
                    // The first switch candidate is floor(life - life / factor) + 1 for factors
                    // above 1 and 0 otherwise; life 10 with factor 2 gives 6. A candidate at or
                    // past endPeriod means no switch is needed.
                    if ((switchPeriod = factor > 1.0 ? DoubleCodec.floorOf(life - life / factor) + 1.0 : 0.0) < endPeriod) {
                        // With a salvage value the switch point moves later while the declining
                        // rate exceeds the value on the right of the comparison. If it reaches
                        // endPeriod, no switch happens after all.
                        if (salvage > 0.0) {
                            double salvageRatio = salvage / cost;
                            double keep = 1.0 + factor / (life - factor);
                            for (double pow = Math.pow(keep, switchPeriod); !(rate <= 1.0 / (life - switchPeriod)
                                    * (1.0 - salvageRatio * pow)); pow *= keep) {
                                if ((switchPeriod += 1.0) >= endPeriod) {
                                    noSwitch = true;
                                    break;
                                }
                            }
                        }
                        // When switching, the declining part is computed only up to the switch
                        // point, originalEnd keeps the requested end, and a start past the switch
                        // point moves the straight-line start there.
                        if (!noSwitch) {
                            originalEnd = endPeriod;
                            endPeriod = switchPeriod;
                            if (startPeriod > switchPeriod) {
                                switchPeriod = startPeriod;
                            }
                        }
                    } else {
                        noSwitch = true;
                    }
                }
                double endWhole = DoubleCodec.floorOf(endPeriod);
                // Declining depreciation up to a whole period n is cost * (1 - (1 - rate)^n); a
                // fractional end is interpolated linearly. Example: cost 1000, rate 0.2, end 2
                // gives 360, and end 2.5 gives 360 + (488 - 360) * 0.5 = 424.
                double toEnd = cost * (1.0 - Math.pow(1.0 - rate, endWhole));
                if (endWhole != endPeriod) {
                    toEnd += (cost * (1.0 - Math.pow(1.0 - rate, endWhole + 1.0)) - toEnd) * (endPeriod - endWhole);
                }
                // The start amount is found the same way; once salvage is taken from cost, both
                // amounts are capped at that depreciable amount. Their difference is the result:
                // start 1, end 2 gives 360 - 200 = 160.
                if (endPeriod > startPeriod) {
                    double startWhole = DoubleCodec.floorOf(startPeriod);
                    double toStart = cost * (1.0 - Math.pow(1.0 - rate, startWhole));
                    if (startWhole != startPeriod) {
                        toStart += (cost * (1.0 - Math.pow(1.0 - rate, startWhole + 1.0)) - toStart)
                                * (startPeriod - startWhole);
                    }
                    cost -= salvage;
                    if (toStart > cost) {
                        toStart = cost;
                    }
                    if (toEnd > cost) {
                        toEnd = cost;
                    }
                    cell.number = toEnd - toStart;
                } else {
                    // An empty interval gives 0 for the declining part.
                    cell.number = 0.0;
                }
                if (!noSwitch) {
                    // The straight-line share is (originalEnd - switchPeriod) / (life - endPeriod)
                    // times cost - toEnd - salvage as they stand here, with endPeriod now holding
                    // the switch point; it is added only when positive.
                    double straightLine = (originalEnd - switchPeriod) / (life - endPeriod) * (cost - toEnd - salvage);
                    if (straightLine > 0.0) {
                        cell.number += straightLine;
                    }
                }
                return;
            } catch (ArithmeticException err) {
                cell.setError((short) 6);
                return;
            }
        }
        cell.setError((short) 6);
    }

    /**
     * INDEX: narrows the reference or array in the first operand to the requested row and column.
     */
    void index(EvalContext ctx, Cell[] s, int i, int argCount) {
        Cell p1 = s[i];
        int rowIndex = -1;
        int colIndex = -1;
        int areaIndex = 1;
        boolean hasAreaArg = false;
        // The optional area number is one-based; a value below 1 sets error code 3 unless an error
        // is already present.
        if (argCount == 4) {
            if (!s[i + 3].evaluateInt(ctx, 1)) {
                ctx.fail(argCount, i);
                return;
            }
            areaIndex = (int) s[i + 3].number;
            if (areaIndex < 1) {
                if (!p1.hasError()) {
                    p1.setError((short) 3);
                }
                ctx.fail(argCount, i);
                return;
            }
            hasAreaArg = true;
        }
        // A multi-area reference list is narrowed to the chosen area, and a number past the list
        // size gives error code 4. A plain operand accepts only area 1.
        if (p1.isReferenceList()) {
            CellRenderer sh = p1.referenceList;
            com.mirafen.sheet.Cell currentSheet = sh.sheet;
            if (areaIndex > sh.size()) {
                if (!p1.hasError()) {
                    p1.setError((short) 4);
                }
                ctx.fail(argCount, i);
                return;
            }
            p1.setReference(currentSheet, sh.getArea(areaIndex - 1));
        } else if (areaIndex > 1) {
            if (!p1.hasError()) {
                p1.setError((short) 4);
            }
            ctx.fail(argCount, i);
            return;
        }
        boolean isArea = p1.isAreaReference();
        p1.isCellReference();
        // The operand must be a reference, or an array when no area number was given; anything
        // else gives error code 3.
        if (!p1.isReference() && (hasAreaArg || !p1.isArray())) {
            if (!p1.hasError()) {
                p1.setError((short) 3);
            }
            ctx.fail(argCount, i);
            return;
        }
        int ri1 = 0;
        int ci1 = 0;
        CellGrid ca = null;
        // For arrays the grid is prepared and bounds are grid-relative from 0; for references they
        // are sheet coordinates, with a single cell spanning itself.
        if (p1.isArray()) {
            ca = p1.prepareGrid();
        }
        int ri2;
        int ci2;
        if (p1.isReference()) {
            ri1 = p1.getRow1();
            ci1 = p1.getCol1();
            if (isArea) {
                ri2 = p1.getRow2();
                ci2 = p1.getCol2();
            } else {
                ri2 = ri1;
                ci2 = ci1;
            }
        } else {
            ri2 = ca.getHeight() - 1;
            ci2 = ca.getWidth() - 1;
        }
        if (argCount >= 2) {
            Cell arg1 = s[i + 1];
            // A single row takes the second operand as the column index
            if (argCount == 2 && ri2 == ri1) {
                // The lone index is moved into the next slot and this slot cleared so it reads as
                // missing; for a one-row area, an index of 3 then behaves as column 3 with row 1.
                arg1.next.copyFrom(arg1);
                arg1.clearValue();
                argCount = 3;
            }
            // A missing index defaults to 1 only when that dimension is a single row or column. An
            // index of 0 selects the whole row or column.
            if (!arg1.isMissing()) {
                if (!arg1.evaluateNumber(ctx)) {
                    ctx.fail(argCount, i);
                    return;
                }
                rowIndex = (int) arg1.number;
                // A negative row index gives error code 3.
                if (rowIndex < 0) {
                    p1.setError((short) 3);
                    ctx.fail(argCount, i);
                    return;
                }
            } else if (ri2 == ri1) {
                rowIndex = 1;
            }
            if (argCount >= 3) {
                Cell arg2 = s[i + 2];
                if (!arg2.isMissing()) {
                    if (!arg2.evaluateNumber(ctx)) {
                        ctx.fail(argCount, i);
                        return;
                    }
                    colIndex = (int) arg2.number;
                    if (colIndex < 0) {
                        p1.setError((short) 3);
                        ctx.fail(argCount, i);
                        return;
                    }
                    // A column index past the width gives error code 4.
                    if (colIndex > ci2 + 1 - ci1) {
                        p1.setError((short) 4);
                        ctx.fail(argCount, i);
                        return;
                    }
                } else if (ci2 == ci1) {
                    colIndex = 1;
                }
                // The row index is bounded here, inside the column block, after the column operand
                // has been handled; past the height it gives error code 4.
                if (rowIndex > ri2 + 1 - ri1) {
                    p1.setError((short) 4);
                    ctx.fail(argCount, i);
                    return;
                }
            }
            // In an array formula that needs a single result, an index of 0, meaning a whole row
            // or column, is treated as 1.
            if (ctx.isArrayFormula() && isSingleResult()) {
                if (rowIndex == 0) {
                    rowIndex = 1;
                }
                if (colIndex == 0) {
                    colIndex = 1;
                }
            }
            // A reference is narrowed to one cell, a whole row of the area, or a whole column. For
            // example, an area over rows 0 to 2 and columns 0 to 2 with row 2 and column 0 gives
            // row 1, columns 0 to 2.
            if (!p1.isArray()) {
                if (rowIndex > 0) {
                    if (colIndex > 0) {
                        p1.setCellReference(p1.sheet, ri1 + rowIndex - 1, ci1 + colIndex - 1);
                    } else {
                        p1.setRangeReference(p1.sheet, ri1 + rowIndex - 1, ci1, ri1 + rowIndex - 1, ci2);
                    }
                } else if (colIndex > 0) {
                    p1.setRangeReference(p1.sheet, ri1, ci1 + colIndex - 1, ri2, ci1 + colIndex - 1);
                }
            } else if (rowIndex > 0) {
                if (colIndex > 0) { // single value
                    p1.setValue(ca.getCell(rowIndex - 1, colIndex - 1));
                } else { // full row
                    // For arrays a selected row is swapped into row 0 cell by cell, and the grid
                    // is then cut down to that one row.
                    CellValue[] firstRow = ca.cells[0];
                    CellValue[] selectedRow = ca.cells[rowIndex - 1];
                    int x = ca.getWidth();
                    while (x-- > 0) {
                        CellValue tmp = firstRow[x];
                        firstRow[x] = selectedRow[x];
                        selectedRow[x] = tmp;
                    }
                    ca.resize(1, ca.getWidth());
                }
            } else if (colIndex > 0) { // full column
                // A selected column is swapped into column 0 row by row, and the grid is then cut
                // down to one column; with both indices 0 the array is left whole.
                int x = ca.getHeight();
                while (x-- > 0) {
                    CellValue tmp = ca.cells[x][0];
                    ca.cells[x][0] = ca.cells[x][colIndex - 1];
                    ca.cells[x][colIndex - 1] = tmp;
                }
                ca.resize(ca.getHeight(), 1);
            }
        }
    }

    /**
     * Shared search for LOOKUP, HLOOKUP, VLOOKUP and MATCH.
     *
     * @param searchMode 0 exact, 1 or -1 sorted search, 2 wildcard text match
     * @param searchType 0 searches down the rows, 1 across the columns, 2 along the longer side
     * @param offset index of the result row or column, -1 for the last one
     * @param returnPosition stores the position of the match instead of its value
     */
    private static void lookup(EvalContext ctx, com.mirafen.sheet.Cell currentRange, Cell target, Cell input0, Cell table,
            int row1, int col1, int row2, int col2, com.mirafen.sheet.Cell resultRange, Cell resultTable, int resultRow1,
            int resultCol1, int resultRow2, int resultCol2, short searchMode, short searchType, int offset,
            boolean returnPosition) {
        boolean isArray = table.isArray();
        // Type 0 searches down the rows and type 1 across the columns. Type 2 searches down when
        // the width is at most the height, so a one-row, five-column vector is searched across.
        boolean byRow = searchType != 0 ? searchType != 1 ? col2 - col1 <= row2 - row1 : false : true;
        boolean wildcard = searchMode == 2;
        boolean legacyMode = ctx.sheet.legacyMode;
        // The result used when nothing is found is error code 3 in legacy mode and 7 otherwise; a
        // successful result clears it.
        int error = legacyMode ? 3 : 7;
        int row = row1;
        int col = col1;
        // sign is -1 for descending sorted mode and multiplies each comparison, so one binary
        // search serves both orders.
        byte sign = (byte) (searchMode != -1 ? 1 : -1);
        TokenScanner valueScanner = null;
        TokenScanner itemScanner = null;
        // Wildcard matching needs two scanners from the engine pool; they are released before the
        // result is stored.
        if (searchMode == 2) {
            valueScanner = ctx.engine.obtainScanner();
            itemScanner = ctx.engine.obtainScanner();
        }
        RowData rowData = null;
        CellGrid grid = null;
        CellValue[] gridRow = null;
        if (isArray) {
            grid = table.getGrid();
            if (!byRow) {
                gridRow = grid.getRow(row);
            }
        } else {
            // For sheet ranges the end row is clipped to the rows the sheet has. For a search
            // across, the end column is clipped to the cells of that row, and a missing row sets
            // it to -1 so the search does not run.
            if (row2 >= currentRange.getRowCount()) {
                row2 = currentRange.getRowCount() - 1;
            }
            if (!byRow) {
                if ((rowData = currentRange.getRow(row)) == null) {
                    col2 = -1;
                } else if (col2 >= rowData.size()) {
                    col2 = rowData.size() - 1;
                }
            }
        }
        int foundRow = -1;
        int foundCol = -1;
        // The lookup value's type is taken before the empty or boolean case below may change it.
        short curType = (short) input0.type;
        // The search is exact for mode 0, and in legacy mode also for a lookup value of type 2;
        // binary search is used only for modes 1 and -1 otherwise. Mode 2 is neither and goes to
        // the wildcard test.
        boolean exact = !(searchMode != 0 && (curType != 2 || !legacyMode));
        boolean binary = !exact && (searchMode == -1 || searchMode == 1);
        // An empty lookup value, or a boolean in legacy mode, is treated as type 1 both locally
        // and on the input cell.
        if (input0.isEmpty() || legacyMode && input0.isBoolean()) {
            curType = 1;
            input0.setType((short) 1);
        }
        if (row1 <= row2 && col1 <= col2) {
            // Binary search starts from the middle of the row or column span.
            if (binary) {
                if (byRow) {
                    row = (row1 + row2) / 2;
                } else {
                    col = (col1 + col2) / 2;
                }
            }
            while (true) {
                CellValue item = null;
                if (!isArray) {
                    if (binary) {
                        if (byRow) {
                            // From the probe row the scan goes down to the nearest non-empty cell
                            // of the lookup value's type; continue re-tests the loop condition,
                            // which ends it because item is now set. If none is found before row2,
                            // the scan runs upward from the probe row instead.
                            int rowStart = row;
                            // search down
                            while (row <= row2 && item == null) {
                                if ((rowData = currentRange.findRow(row)) != null && col < rowData.size()
                                        && (item = rowData.cells[col]) != null && !item.isEmpty()
                                        && input0.getType() == item.getType()) {
                                    continue;
                                }
                                item = null;
                                row++;
                            }
                            // search up
                            if (row >= row2 && item == null) {
                                row = rowStart;
                                while (row >= row1 && item == null) {
                                    if ((rowData = currentRange.findRow(row)) != null && col < rowData.size()
                                            && (item = rowData.cells[col]) != null && !item.isEmpty()
                                            && input0.getType() == item.getType()) {
                                        continue;
                                    }
                                    item = null;
                                    row--;
                                }
                            }
                        } else {
                            // Across a row the same nearest-match scan runs over the cells of
                            // rowData, rightward first and then leftward.
                            int colStart = col;
                            // search right
                            while (col <= col2 && item == null) {
                                if ((item = rowData.cells[col]) != null && !item.isEmpty()
                                        && input0.getType() == item.getType()) {
                                    continue;
                                }
                                item = null;
                                col++;
                            }
                            // search left
                            if (col >= col2 && item == null) {
                                col = colStart;
                                while (col >= col1 && item == null) {
                                    if ((item = rowData.cells[col]) != null && !item.isEmpty()
                                            && input0.getType() == item.getType()) {
                                        continue;
                                    }
                                    item = null;
                                    col--;
                                }
                            }
                        }
                    } else if (byRow) {
                        // In a linear search, missing rows or cells stand in as ctx.blankCell so
                        // blanks still take part in the comparison.
                        if ((rowData = currentRange.findRow(row)) == null || col >= rowData.size()
                                || (item = rowData.cells[col]) == null) {
                            item = ctx.blankCell;
                        }
                    } else if ((item = rowData.cells[col]) == null) {
                        item = ctx.blankCell;
                    }
                } else {
                    // Arrays are read straight from the grid; a search across uses the row fetched
                    // before the loop.
                    if (byRow) {
                        gridRow = grid.getRow(row);
                    }
                    item = gridRow[col];
                }
                // A null item means the binary scan found no cell of matching type, which ends the
                // search.
                if (item == null) {
                    break;
                }
                if (wildcard) {
                    // Only text items are tested against the pattern with BaseFunction.strMatch,
                    // and the first match wins.
                    if (item.isText() && BaseFunction.strMatch(valueScanner.setSource(input0.text), itemScanner.setSource(item.text))) {
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                } else {
                    short itemType = item.getType();
                    if (!exact) {
                        if (!binary) {
                            throw new AssertionError();
                        }
                        if (item.isEmpty()) {
                            throw new AssertionError();
                        }
                        // In legacy mode a type-1 value against a type-2 item counts as 1,
                        // otherwise compareWithCell decides; sign flips it for descending order. A
                        // probe of 0 or more is recorded as a candidate when the types agree as
                        // tested below and raises the lower bound, while a negative one lowers the
                        // upper bound.
                        int cc = (legacyMode && curType == 1 && itemType == 2 ? 1 : input0.compareWithCell(item, ctx)) * sign;
                        if (cc >= 0) {
                            if (cc != 0 ? curType == itemType || curType == 1 && itemType == 2
                                    : (curType == 2) == (itemType == 2)) {
                                foundRow = row;
                                foundCol = col;
                            }
                            if (byRow) {
                                row1 = row + 1;
                            } else {
                                col1 = col + 1;
                            }
                        } else if (byRow) {
                            row2 = row - 1;
                        } else {
                            col2 = col - 1;
                        }
                        // The span halves each round: over rows 0 to 9 the first probe is 4; a
                        // non-negative result moves the span to 5 to 9 and probes 7. The search
                        // ends when the span is empty, leaving the last recorded candidate.
                        if (byRow) {
                            if (row1 > row2) {
                                break;
                            }
                            row = (row1 + row2) / 2;
                            continue;
                        }
                        if (col1 > col2) {
                            break;
                        }
                        col = (col1 + col2) / 2;
                        continue;
                    }
                    // An exact match needs equal types; legacy text compares with equalsBuffer,
                    // everything else with compareWithCell returning 0.
                    if (curType == itemType && (legacyMode && curType == 2 ? input0.text.equalsBuffer(item.text)
                            : input0.compareWithCell(item, ctx) == 0)) {
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                }
                // A linear search steps to the next row or column and ends after the last one.
                if (byRow ? ++row > row2 : ++col > col2) {
                    break;
                }
            }
        }
        if (valueScanner != null) {
            ctx.engine.release(itemScanner);
            ctx.engine.release(valueScanner);
        }
        if (foundRow >= 0) {
            int position;
            // Down the rows, the result column is resultCol1 plus offset, and offset -1 takes the
            // last column. A VLOOKUP over columns 1 to 3 with index 3 reads column 3, and position
            // counts from resultRow1.
            if (byRow) {
                if (offset < 0) {
                    offset = resultCol2 - resultCol1;
                }
                foundCol = resultCol1 + offset;
                position = foundRow - resultRow1;
            } else {
                // Across the columns the roles swap: the result row is resultRow1 plus offset and
                // the position counts from resultCol1.
                if (offset < 0) {
                    offset = resultRow2 - resultRow1;
                }
                foundRow = resultRow1 + offset;
                position = foundCol - resultCol1;
            }
            // The result position must be within zero-based columns 0 to 16383 and rows 0 to
            // 1048575, otherwise the not-found error stays.
            if (foundCol >= 0 && foundCol <= 16383 && foundRow >= 0 && foundRow <= 1048575) {
                // The result is the one-based position, the array element at the result position,
                // or a cell reference on resultRange, in that order of preference.
                if (returnPosition) {
                    target.setInteger(position + 1);
                } else if (resultTable.isArray()) {
                    target.setValue(resultTable.getGrid().getCell(foundRow, foundCol));
                } else {
                    target.setCellReference(resultRange, foundRow, foundCol);
                }
                error = 0;
            }
        }
        // Any search without a usable match ends with the error code chosen at the start.
        if (error != 0) {
            target.setError((short) error);
        }
    }
}
