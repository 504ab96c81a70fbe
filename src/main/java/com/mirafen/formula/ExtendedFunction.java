/*
 * Evaluates a group of spreadsheet functions picked by the kind byte: reciprocal trigonometric and
 * hyperbolic functions, AGGREGATE, inclusive and exclusive percentiles and quartiles, XLOOKUP,
 * XMATCH, FILTER, LET, SORT, SORTBY, RANDARRAY, SEQUENCE, ANCHORARRAY and UNIQUE. calculate takes
 * the first argument from ctx.nextArg(), reaches later ones through next() or by index into
 * ctx.cellStack, and leaves the result in that first argument's cell. Sorting runs through
 * sortByKeys, mergeSortIndices and compareRows on an array of entry indices. AGGREGATE goes
 * through evaluateFunction into the two collectArgs and collectRange pairs, which feed an
 * accumulator. The percentile paths need ctx.statsAcc to exist before interpolatePercentile runs,
 * and XLOOKUP and XMATCH share searchMatch.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.TokenScanner;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.sheet.CellData;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.SheetRow;

import java.util.HashMap;

/**
 * A BaseFunction whose behaviour is chosen entirely by kind in calculate's switch; the helpers
 * below are reached only from that switch or from each other.
 */
public class ExtendedFunction extends BaseFunction {
    /**
     * Selects the case in calculate; the no-argument constructor's instances use 0 through 22, and
     * any other value falls to the default case, which leaves the stack untouched.
     */
    byte kind;

    /**
     * Builds one instance per supported function through the five-argument constructor, so this
     * does not recurse; each instance is given its kind, its name, and its minimum and maximum
     * argument counts, and is marked with setReturnsArray and setNoMissing.
     */
    ExtendedFunction() {
        // COT, like the seven functions after it, takes exactly one argument (minimum 1, maximum
        // 1) and is computed by popping a single value in calculate.
        ExtendedFunction cot = new ExtendedFunction((byte) 0, "COT", -1, 1, 1);
        cot.setReturnsArray();
        cot.setNoMissing();
        cot.flags = 4128;

        ExtendedFunction coth = new ExtendedFunction((byte) 1, "COTH", -1, 1, 1);
        coth.setReturnsArray();
        coth.setNoMissing();
        coth.flags = 4128;

        ExtendedFunction acot = new ExtendedFunction((byte) 2, "ACOT", -1, 1, 1);
        acot.setReturnsArray();
        acot.setNoMissing();
        acot.flags = 4128;

        ExtendedFunction acoth = new ExtendedFunction((byte) 3, "ACOTH", -1, 1, 1);
        acoth.setReturnsArray();
        acoth.setNoMissing();
        acoth.flags = 4128;

        ExtendedFunction sec = new ExtendedFunction((byte) 4, "SEC", -1, 1, 1);
        sec.setReturnsArray();
        sec.setNoMissing();
        sec.flags = 4128;

        ExtendedFunction sech = new ExtendedFunction((byte) 5, "SECH", -1, 1, 1);
        sech.setReturnsArray();
        sech.setNoMissing();
        sech.flags = 4128;

        ExtendedFunction csc = new ExtendedFunction((byte) 6, "CSC", -1, 1, 1);
        csc.setReturnsArray();
        csc.setNoMissing();
        csc.flags = 4128;

        ExtendedFunction csch = new ExtendedFunction((byte) 7, "CSCH", -1, 1, 1);
        csch.setReturnsArray();
        csch.setNoMissing();
        csch.flags = 4128;

        // AGGREGATE accepts 3 to 254 arguments: the function number, the options, and then the
        // values or references that evaluateFunction reads from the third stack slot on.
        ExtendedFunction aggregate = new ExtendedFunction((byte) 8, "AGGREGATE", -1, 3, 254);
        aggregate.setReturnsArray();
        aggregate.setNoMissing();
        aggregate.setOptionIndex(3);
        aggregate.flags = 4128;
        // AGGREGATE takes its references, the percentiles and quartiles their arrays and XMATCH its lookup array
        // as ranges or arrays
        for (int i = 3; i < 32; i++)
            aggregate.markRefArg(i);

        ExtendedFunction percentileInc = new ExtendedFunction((byte) 9, "PERCENTILE.INC", -1, 2, 2);
        percentileInc.setReturnsArray();
        percentileInc.setNoMissing();
        percentileInc.flags = 4128;
        percentileInc.markRefArg(1);

        ExtendedFunction quartileInc = new ExtendedFunction((byte) 10, "QUARTILE.INC", -1, 2, 2);
        quartileInc.setReturnsArray();
        quartileInc.setNoMissing();
        quartileInc.flags = 4128;
        quartileInc.markRefArg(1);

        ExtendedFunction percentileExc = new ExtendedFunction((byte) 11, "PERCENTILE.EXC", -1, 2, 2);
        percentileExc.setReturnsArray();
        percentileExc.setNoMissing();
        percentileExc.flags = 4128;
        percentileExc.markRefArg(1);

        ExtendedFunction quartileExc = new ExtendedFunction((byte) 12, "QUARTILE.EXC", -1, 2, 2);
        quartileExc.setReturnsArray();
        quartileExc.setNoMissing();
        quartileExc.flags = 4128;
        quartileExc.markRefArg(1);

        // XLOOKUP accepts 3 to 6 arguments; only the lookup array and return array positions are
        // marked with markRefArg, matching the two Cells that calculate tests with isGridRef or
        // isReference.
        ExtendedFunction xlookup = new ExtendedFunction((byte) 13, "XLOOKUP", -1, 3, 6);
        xlookup.setReturnsArray();
        xlookup.setNoMissing();
        xlookup.flags = 4128;
        // XLOOKUP's lookup and return arrays, FILTER's array and include and the arrays of SORT, SORTBY and
        // UNIQUE are taken whole, as SUMPRODUCT takes its arguments: the operators in them work element by element
        xlookup.markRefArg(2);
        xlookup.markRefArg(3);

        ExtendedFunction xmatch = new ExtendedFunction((byte) 14, "XMATCH", -1, 2, 4);
        xmatch.setReturnsArray();
        xmatch.setNoMissing();
        xmatch.flags = 4128;
        xmatch.markRefArg(2);

        ExtendedFunction filter = new ExtendedFunction((byte) 15, "FILTER", -1, 2, 3);
        filter.setReturnsArray();
        filter.setNoMissing();
        filter.flags = 4128;
        filter.markRefArg(1);
        filter.markRefArg(2);

        // LET accepts 3 to 255 arguments: name and value pairs followed by one final calculation,
        // which calculate copies into the result.
        ExtendedFunction let = new ExtendedFunction((byte) 16, "LET", -1, 3, 255);
        let.setReturnsArray();
        let.setNoMissing();
        let.flags = 4128;

        ExtendedFunction sort = new ExtendedFunction((byte) 17, "SORT", -1, 1, 4);
        sort.setReturnsArray();
        sort.setNoMissing();
        sort.flags = 4128;
        sort.markRefArg(1);

        ExtendedFunction sortBy = new ExtendedFunction((byte) 18, "SORTBY", -1, 2, 255);
        sortBy.setReturnsArray();
        sortBy.setNoMissing();
        sortBy.flags = 4128;
        // SORTBY marks every argument position from 1 to 31, because by-arrays and sort orders
        // alternate and any of them may be an array.
        for (int i = 1; i < 32; i++)
            sortBy.markRefArg(i);

        // RANDARRAY is the only function here with a minimum of 0 arguments, so every one of its
        // five arguments has a default in calculate.
        ExtendedFunction randArray = new ExtendedFunction((byte) 19, "RANDARRAY", -1, 0, 5);
        randArray.setReturnsArray();
        randArray.setNoMissing();
        // Set only for RANDARRAY, the one function whose result comes from ctx.nextRandom and
        // therefore changes on each evaluation.
        randArray.volatileFlag = true;
        randArray.flags = 4128;

        ExtendedFunction sequence = new ExtendedFunction((byte) 20, "SEQUENCE", -1, 1, 4);
        sequence.setReturnsArray();
        sequence.setNoMissing();
        sequence.flags = 4128;

        ExtendedFunction anchorArray = new ExtendedFunction((byte) 21, "ANCHORARRAY", -1, 1, 1);
        anchorArray.setReturnsArray();
        anchorArray.setNoMissing();
        anchorArray.flags = 4128;

        ExtendedFunction unique = new ExtendedFunction((byte) 22, "UNIQUE", -1, 1, 3);
        unique.setReturnsArray();
        unique.setNoMissing();
        unique.flags = 4128;
        unique.markRefArg(1);
    }

    /**
     * The name and the argument limits go to BaseFunction together with the fixed values true, 255
     * and -1; the group argument is not passed on.
     */
    public ExtendedFunction(byte kind, String name, int group, int minArgs, int maxArgs) {
        super(name, true, 255, minArgs, maxArgs, (short) -1);
        this.kind = kind;
    }

    /**
     * Each case checks the argument count first and, when too few are given, sets error 3 on the
     * first argument and returns. Otherwise the result is written into the first argument's Cell,
     * which the caller reads back as the function's value.
     */
    @Override
    public void calculate(EvalContext ctx, int numArgs) {
        int i = 0;

        switch (this.kind) {
        case 0: {
            CellValue cot;
            // popValue may return null, in which case nothing is written; otherwise the number is
            // replaced in place by 1/tan, so x = pi/4 gives about 1.
            if ((cot = ctx.popValue()) != null) {
                cot.number = 1.0D / Math.tan(cot.number);
            }
            break;
        }
        case 1: {
            CellValue coth;
            // A zero argument is skipped, so the value is left unchanged and no division by tanh 0
            // happens.
            if ((coth = ctx.popValue()) != null && !coth.isZero()) {
                // Past plus or minus 100, coth is within double rounding of plus or minus 1, so
                // those values are set directly and the exponentials are not computed.
                if (coth.number < -100.0D) {
                    coth.number = -1.0D;
                    break;
                }
                if (coth.number > 100.0D) {
                    coth.number = 1.0D;
                    break;
                }
                try {
                    double expX = Math.exp(coth.number);
                    double expNegX = Math.exp(-coth.number);
                    // The numerator is sinh x and the denominator cosh x, so this is 1/tanh x. For
                    // x = 1: e is 2.718 and 1/e is 0.368, giving 1.1752 / 1.5431 = 0.7616 and a
                    // result of about 1.313.
                    coth.number = 1.0D / ((expX - expNegX) * 0.5D / (0.5D * (expX + expNegX)));
                } catch (ArithmeticException e) {
                    coth.setError((short) 6);
                }
            }
            break;
        }
        case 2: {
            CellValue acot;
            if ((acot = ctx.popValue()) != null) {
                // pi/2 minus atan x gives the arccotangent with results between 0 and pi; x = 1
                // gives about 0.785 and x = 0 gives pi/2.
                acot.number = 1.5707963267948966D - Math.atan(acot.number);
            }
            break;
        }
        case 3: {
            CellValue acoth;
            if ((acoth = ctx.popValue()) != null) {
                try {
                    // Uses acoth x = ln((1+x)/(x-1)) / 2; for x = 2 the ratio is 3 and the result
                    // is about 0.549.
                    acoth.number = 0.5D * Math.log((1.0D + acoth.number) / (acoth.number - 1.0D));
                } catch (ArithmeticException e) {
                    acoth.setError((short) 6);
                }
            }
            break;
        }
        case 4: {
            Cell sec;
            if ((sec = ctx.popValue()) != null) {
                // 1/cos in place; x = 0 gives 1.
                sec.number = 1.0D / Math.cos(sec.number);
            }
            break;
        }
        case 5: {
            Cell sech;
            if ((sech = ctx.popValue()) != null) {
                try {
                    // 1/cosh, with cosh built from the two exponentials; x = 0 gives 1 and x = 1
                    // gives 1/1.5431, about 0.648.
                    sech.number = 1.0D / (0.5D * (Math.exp(sech.number) + Math.exp(-sech.number)));
                } catch (ArithmeticException e) {
                    sech.setError((short) 6);
                }
            }
            break;
        }
        case 6: {
            Cell csc;
            if ((csc = ctx.popValue()) != null) {
                // 1/sin in place; x = pi/2 gives 1.
                csc.number = 1.0D / Math.sin(csc.number);
            }
            break;
        }
        case 7: {
            Cell csch;
            if ((csch = ctx.popValue()) != null) {
                try {
                    // 1/sinh, with sinh built from the two exponentials; x = 1 gives 1/1.1752,
                    // about 0.851.
                    csch.number = 1.0D / (0.5D * (Math.exp(csch.number) - Math.exp(-csch.number)));
                } catch (ArithmeticException e) {
                    csch.setError((short) 6);
                }
            }
            break;
        }
        case 8:
            // AGGREGATE's own numArgs is passed on because evaluateFunction both counts the
            // function number and options and uses the count to gate the k argument of cases 14 to
            // 19.
            this.evaluateFunction(ctx, numArgs);
            break;
        case 9: {
            Cell percentileInc = ctx.nextArg();
            if (numArgs < 2) {
                percentileInc.setError((short) 3);
                return;
            }
            // interpolatePercentile calls ctx.statsAcc.collectCell, so the collector is created
            // here on first use and kept on ctx for later calls.
            if (ctx.statsAcc == null) {
                ctx.statsAcc = new ValueCollector();
            }

            // The first false selects the inclusive formula with rank k*(n-1); the two later
            // falses mean errors and hidden rows are not ignored while collecting.
            this.interpolatePercentile(ctx, ctx.cellStack, ctx.frame.base, false, false, false);
            break;
        }
        case 10: {
            Cell quartileInc = ctx.nextArg();
            if (numArgs < 2) {
                quartileInc.setError((short) 3);
                return;
            }
            if (ctx.statsAcc == null) {
                ctx.statsAcc = new ValueCollector();
            }

            Cell kQuartileInc;
            if ((kQuartileInc = quartileInc.next()).tryEvaluate(ctx)) {
                // The quart argument is truncated by DoubleCodec.truncate and multiplied by 0.25,
                // turning quart 0 to 4 into the fraction 0 to 1 interpolatePercentile expects;
                // quart 3 becomes 0.75.
                double k = DoubleCodec.truncate(kQuartileInc.number);
                kQuartileInc.number = k * 0.25D;
                this.interpolatePercentile(ctx, ctx.cellStack, ctx.frame.base, false, false, false);
            } else {
                // When the quart cannot be evaluated, ctx.abort is called for the two arguments
                // starting at ctx.frame.base and nothing is interpolated.
                ctx.abort(2, ctx.frame.base);
            }
            break;
        }
        case 11: {
            Cell percentileExc = ctx.nextArg();
            if (numArgs < 2) {
                percentileExc.setError((short) 3);
                return;
            }
            if (ctx.statsAcc == null) {
                ctx.statsAcc = new ValueCollector();
            }

            this.interpolatePercentile(ctx, ctx.cellStack, ctx.frame.base, true, false, false);
            break;
        }
        case 12: {
            Cell quartileExc = ctx.nextArg();
            if (numArgs < 2) {
                quartileExc.setError((short) 3);
                return;
            }
            Cell kQuartileExc;
            if (!(kQuartileExc = quartileExc.next()).tryEvaluate(ctx)) {
                ctx.abort(2, ctx.frame.base);
                break;
            }
            // Unlike QUARTILE.INC, the quart is divided by 4 without truncation, so 1 becomes
            // 0.25; the exclusive formula then rejects fractions whose rank falls outside 1..n.
            kQuartileExc.setNumber(kQuartileExc.rawNumber() / 4.0D);
            if (ctx.statsAcc == null) {
                ctx.statsAcc = new ValueCollector();
            }

            this.interpolatePercentile(ctx, ctx.cellStack, ctx.frame.base, true, false, false);
            break;
        }
        case 13: {
            // Arguments in order: lookup value, lookup array, return array, if_not_found, then two
            // integers read into startIndex and match_mode.
            Cell firstArgX = ctx.nextArg();
            if (numArgs < 3) {
                firstArgX.setError((short) 3);
                return;
            }

            Cell secondArgX = firstArgX.next();
            Cell thirdArgX = secondArgX.next();
            // Without a fourth argument, a fresh Cell carrying error code 7 serves as the value
            // searchMatch copies in when nothing matches.
            Cell fourthArgX = new Cell(ctx, ctx.engine.host);
            fourthArgX.setErrorCode(7);

            int startIndex = 0;
            int match_mode = 1;
            if (numArgs >= 4) {
                fourthArgX = thirdArgX.next();
                if (numArgs >= 5) {
                    // startIndex is handed to searchMatch as its match_type, where 0 means an
                    // exact match, so leaving out the fifth argument gives exact matching.
                    startIndex = (int) fourthArgX.next().number;
                    if (numArgs >= 6) {
                        // match_mode defaults to 1, a forward linear scan; -1 scans from the end,
                        // and 2 or -2 can turn on binary search in searchMatch.
                        match_mode = (int) fourthArgX.next().next().number;
                    }
                }
            }

            // The lookup value is resolved before the search; a resulting error, or an array that
            // is neither a grid nor a reference, skips the search and only pops the arguments.
            firstArgX.resolve(ctx);
            if (!firstArgX.isError() && (secondArgX.isGridRef() || secondArgX.isReference())
                    && (thirdArgX.isGridRef() || thirdArgX.isReference())) {
                int row1 = secondArgX.getRow1();
                int row2 = secondArgX.getRow2();
                int col1 = secondArgX.getCol1();
                int col2 = secondArgX.getCol2();
                // Grid arguments are indexed from 0, so their sheet coordinates are replaced by
                // 0..rowCount-1 and 0..colCount-1 before the search.
                if (secondArgX.isGridRef()) {
                    CellGrid grid = secondArgX.asGrid();
                    row1 = 0;
                    row2 = grid.rowCount() - 1;
                    col1 = 0;
                    col2 = grid.colCount() - 1;
                }

                // returnPosition is false, so searchMatch writes the matching return-array value,
                // or fourthArgX's value, into firstArgX.
                searchMatch(ctx, secondArgX.sheet, firstArgX, fourthArgX, secondArgX, row1, col1, row2, col2, thirdArgX.sheet, thirdArgX, startIndex, match_mode, false);
                break;
            }
            // Reached only when the search was skipped: the numArgs arguments are popped and
            // firstArgX keeps whatever resolve left in it.
            i = ctx.frame.base - (numArgs - 1);
            ctx.popArgs(numArgs);
            break;
        }
        case 14: {
            Cell firstArgXM = ctx.nextArg();
            if (numArgs < 2) {
                firstArgXM.setError((short) 3);
                return;
            }
            Cell secondArgXM = firstArgXM.next();
            // The lookup array doubles as the return array; with returnPosition true only the
            // 1-based position is written, so the return array is never read for a value.
            Cell thirdArgXM = secondArgXM;
            int startIndex = 0;
            int match_mode = 1;
            if (numArgs >= 3) {
                // The third argument is read into startIndex, which reaches searchMatch as
                // match_type, and the fourth into match_mode, both as for XLOOKUP.
                startIndex = (int) secondArgXM.next().number;
                if (numArgs >= 4) {
                    match_mode = (int) secondArgXM.next().next().number;
                }
            }

            firstArgXM.resolve(ctx);
            if (!firstArgXM.isError() && (secondArgXM.isGridRef() || secondArgXM.isReference())
                    && (thirdArgXM.isGridRef() || thirdArgXM.isReference())) {
                int row1 = secondArgXM.getRow1();
                int row2 = secondArgXM.getRow2();
                int col1 = secondArgXM.getCol1();
                int col2 = secondArgXM.getCol2();
                if (secondArgXM.isGridRef()) {
                    CellGrid grid = secondArgXM.asGrid();
                    row1 = 0;
                    row2 = grid.rowCount() - 1;
                    col1 = 0;
                    col2 = grid.colCount() - 1;
                }

                Cell notFoundXM = new Cell(ctx, ctx.engine.host);
                notFoundXM.setErrorCode(7);
                // The new Cell with error code 7 is what the lookup value becomes when nothing
                // matches.
                searchMatch(ctx, secondArgXM.sheet, firstArgXM, notFoundXM, secondArgXM, row1, col1, row2, col2, thirdArgXM.sheet, thirdArgXM, startIndex, match_mode, true);
                break;
            }

            i = ctx.frame.base - (numArgs - 1);
            ctx.popArgs(numArgs);
            break;
        }
        case 15: {
            Cell filter_arg = ctx.nextArg();
            if (numArgs < 2) {
                filter_arg.setError((short) 3);
                return;
            }

            // include is the second argument; if_empty stays null with two arguments, and
            // applyCriteria then sets error 7 when nothing is kept.
            Cell include = filter_arg.next();
            Cell if_empty = null;
            if (numArgs >= 3) {
                if_empty = include.next();
            }
            applyCriteria(ctx, numArgs, filter_arg, include, if_empty);
            break;
        }
        case 16: {
            Cell name = ctx.nextArg();
            if (numArgs < 3) {
                name.setError((short) 3);
                return;
            }

            Cell value1 = name.next();
            Cell calculation_outcome = value1.next();

            // name.index is the first argument's place in ctx.cellStack, so the names and the
            // final calculation are read by index rather than through next().
            i = name.index;

            HashMap cells = ctx.namedCache;
            // Names sit at every second argument from i: for 5 arguments, x takes 1 and 3, reading
            // args[i] and args[i+2]. Each name's key is removed from ctx.namedCache when a cache
            // exists.
            for (int x = 1; x < numArgs; x += 2) {
                Cell tmpName = ctx.cellStack[i + x - 1];
                if (cells != null) {
                    cells.remove(tmpName.key());
                }
            }
            // The last argument is the calculation and its value becomes the result: with 3
            // arguments that is cellStack[i + 2], with 5 it is cellStack[i + 4].
            name.setFrom(ctx.cellStack[i + numArgs - 1]);
            break;
        }
        case 17: {
            Cell sort = ctx.nextArg();
            if (numArgs < 1) {
                sort.setError((short) 3);
                return;
            }
            int order;
            // by_col holds the sort index (second argument) and order the sort order (third); both
            // default to 1, an ascending sort on the first column or row.
            int by_col = (order = 1);
            boolean by_row = false;
            if (numArgs >= 2) {
                by_col = (int) sort.next().number;
                if (numArgs >= 3) {
                    order = (int) sort.next().next().number;
                    if (numArgs >= 4) {
                        by_row = sort.next().next().next().boolValue();
                    }
                }
            }
            // The key is the 1-based sort index, negated when order is anything but 1; sort index
            // 2 with order -1 gives key -2, a descending sort on column 2.
            int[] keys_sort = new int[]{(int) (by_col * (order == 1 ? 1.0D : -1.0D))};
            sort.prepare();
            // Passing !by_row makes the default case reorder rows keyed on a column; with a true
            // fourth argument, columns are reordered keyed on a row.
            sortByKeys(ctx, sort, !by_row, keys_sort);
            break;
        }
        case 18: {
            Cell sortby = ctx.nextArg();
            Cell arr = sortby.next();
            if (numArgs < 2) {
                sortby.setError((short) 3);
                return;
            }
            int pos = 0;

            // Rows are reordered when the first by-array is a single column; otherwise columns are
            // reordered and every by-array is read along its first row.
            boolean by_rows = arr.colCount() == 1;
            int arg_index = arr.index;
            // One slot per by-array: 5 arguments (array, by1, order1, by2, order2) give 2 slots,
            // and the orders fold their sign into those slots.
            int[] sort_orders = new int[numArgs / 2];

            // Each by-array is put after the sorted array's columns when sorting rows, after its
            // rows otherwise, and its key is its place there plus 1. For example, an array of 2
            // columns gives its first by-array key 3. The result keeps the array's own size.
            sortby.prepare();
            CellGrid sorted = sortby.asGrid();
            int rows = sorted.rowCount();
            int cols = sorted.colCount();
            // The first by-array is appended at once, so its key is in sort_orders[0] before the
            // loop meets its order argument.
            int num_cols = appendKey(sorted, arr, by_rows);
            sort_orders[0] = num_cols;

            // arguments alternate between a sort order and the next by-array
            for (int k = 2; k < numArgs; ++k) {
                Cell criteria = ctx.cellStack[arg_index + k - 1];
                if (k % 2 == 0) {
                    // Order 1 keeps the key, -1 negates it, and any other value turns the key into
                    // 0.
                    int sort_order = criteria.number == 1.0D ? 1
                            : (criteria.number == -1.0D ? -1 : 0);
                    sort_orders[pos++] = sort_order * num_cols;
                } else {
                    // An odd k is a further by-array: it is appended and its key stored in the
                    // slot that the next order argument will sign and then pass with pos++.
                    num_cols = appendKey(sorted, criteria, by_rows);
                    sort_orders[pos] = num_cols;
                }
            }
            sortByKeys(ctx, sortby, by_rows, sort_orders);
            // Restores the array's own size, dropping the key columns or rows appended for sorting
            // from the result.
            sortby.getGrid().setSize(rows, cols);
            break;
        }
        case 19: {
            Cell rand = ctx.nextArg();
            if (numArgs < this.minArgs) {
                rand.setError((short) 3);
                return;
            }
            // When ctx.checkNumeric fails, the method returns at once and no grid is built.
            if (!ctx.checkNumeric(numArgs, rand.index)) {
                return;
            }

            int rows = 1;
            int cols = 1;
            double min = 0.0D;
            double max = 1.0D;
            boolean as_int = false;

            if (numArgs >= 1) {
                rows = (int) rand.number;
                if (numArgs >= 2) {
                    cols = (int) rand.next().number;
                    if (numArgs >= 3) {
                        min = rand.next().next().number;
                        if (numArgs >= 4) {
                            max = rand.next().next().next().number;
                            if (numArgs >= 5) {
                                as_int = rand.next().next().next().next().boolValue();
                            }
                        }
                    }
                }
            }

            // Counts must lie in 0..1048576 rows and 0..16384 columns, the sheet limits also used
            // by applyCriteria and searchMatch; a negative or larger count gives error 6, while 0
            // is allowed.
            if (rows < 0 || rows > 1048576 || cols < 0 || cols > 16384) {
                rand.setError((short) 6);
                return;
            }

            rand.resize(rows, cols);

            CellGrid randGrid = rand.asGrid();
            // The scratch Cell is set to each new value and then assigned into the grid cell, so
            // no Cell is allocated per element.
            Cell randCell = rand.scratch;

            for (int r = 0; r < rows; ++r) {
                for (int c = 0; c < cols; ++c) {
                    // nextRandom updates ctx.frame.random, which the two formulas below read; one
                    // draw is made per element, row by row.
                    ctx.nextRandom();
                    // For example, min 1, max 6 and a draw of 0.99 give 5.95; with as_int the
                    // same draw gives 6, as whole numbers from min to max are drawn evenly.
                    double d_result = min + ctx.frame.random * (max - min);
                    if (as_int) {
                        // Adding 1 to the span makes each whole number from min to max equally
                        // likely after floor: with min 1 and max 6, draws below 1/6 give 1 and
                        // draws from 5/6 up give 6.
                        randCell.setNumber(Math.floor(min + ctx.frame.random * (max - min + 1.0D)));
                    } else {
                        randCell.setNumber(d_result);
                    }
                    randGrid.row(r)[c].assign(randCell);
                }
            }
            break;
        }
        case 20: {
            Cell sequence = ctx.nextArg();
            if (numArgs < 1) {
                sequence.setError((short) 3);
                return;
            }
            if (!ctx.checkNumeric(numArgs, sequence.index)) {
                return;
            }

            int j = 1;
            int cols_seq = 1;
            double start = 1.0D;
            double step = 1.0D;
            int counter = 0;
            // The row count has no default and comes from the first argument; columns, start and
            // step default to 1.
            int rows_seq = (int) sequence.number;

            if (numArgs >= 2) {
                cols_seq = (int) sequence.next().number;
                if (numArgs >= 3) {
                    start = sequence.next().next().number;
                    if (numArgs >= 4) {
                        step = sequence.next().next().next().number;
                    }
                }
            }

            // Same size limits as RANDARRAY: counts outside 0..1048576 rows or 0..16384 columns
            // give error 6.
            if (rows_seq < 0 || rows_seq > 1048576 || cols_seq < 0 || cols_seq > 16384) {
                sequence.setError((short) 6);
                return;
            }

            sequence.resize(rows_seq, cols_seq);

            CellGrid seqGrid = sequence.asGrid();
            Cell seqCell = sequence.scratch;

            for (int r = 0; r < rows_seq; ++r) {
                for (int k = 0; k < cols_seq; ++k) {
                    // Filled across each row first. For example, 2 rows by 3 columns give
                    // 1 2 3 / 4 5 6, and start 1.5 with step 0.5 gives 1.5, 2, 2.5, 3.
                    seqCell.setNumber(start + step * (counter++));
                    seqGrid.row(r)[k].assign(seqCell);
                }
            }
            break;
        }
        case 21: {
            Cell anchor_array = ctx.nextArg();
            if (numArgs < 1) {
                anchor_array.setError((short) 3);
                return;
            }
            com.mirafen.sheet.Cell sheet;
            // When the argument has no sheet, or its cell holds no Cell2 with a range formula, the
            // argument is left as it is.
            if ((sheet = anchor_array.getSheet()) != null) {
                CellData cd = sheet.dataAt(anchor_array.row, anchor_array.col);

                // A Cell2 whose formula covers a range turns the argument into that whole range,
                // from its first row and column to its last.
                if (cd instanceof Cell2) {
                    Formula f = ((Cell2) cd).formula;
                    if (f.isRange()) {
                        anchor_array.setRange(sheet, f.getRow1(), f.getCol1(), f.getRow2(), f.getCol2());
                    }
                }
            }
            break;
        }
        case 22: {
            Cell unique = ctx.nextArg();
            if (numArgs < 1) {
                unique.setError((short) 3);
                return;
            }
            boolean by_column = false;
            boolean exactly_once = false;
            // The second argument picks columns over rows and the third keeps only entries that
            // occur once; both default to false.
            if (numArgs >= 2) {
                by_column = unique.next().boolValue();
                if (numArgs >= 3) {
                    exactly_once = unique.next().next().boolValue();
                }
            }
            unique.prepare();
            // !by_column makes the default compare and keep whole rows; with by_column true,
            // columns are compared and kept instead.
            removeDuplicates(ctx, unique, !by_column, exactly_once);
            break;
        }
        default:
            break;
        }
    }

    /**
     * Keeps the first occurrence of each distinct row (m true) or column (m false) in input order;
     * with exactly_once it keeps only those that occur once. Each entry is keyed by its cells
     * in order, each written as its type, its length and its text: text as is, other values via
     * String.valueOf of number, so 2 is written as "2.0".
     */
    private void removeDuplicates(EvalContext ctx, Cell ref, boolean m, boolean exactly_once) {
        CellGrid grid = ref.asGrid();
        // cols is the length of one entry and max_length the number of entries: with m true an
        // entry is a row of colCount cells and there are rowCount of them.
        int cols = m ? grid.colCount() : grid.rowCount();
        int max_length = m ? grid.rowCount() : grid.colCount();
        String[] to_check = new String[max_length];
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < max_length; i++) {
            StringBuilder sb = new StringBuilder();
            for (int j = 0; j < cols; j++) {
                CellValue value = m ? grid.get(i, j) : grid.get(j, i);
                String part = (value.type == 2) ? value.text.toString() : String.valueOf(value.number);
                // The length prefix stops different rows from sharing a key when text itself
                // contains the separator; the text ab, for instance, is written as 2:2:ab, its
                // type, its length and the text.
                sb.append(value.type).append(':').append(part.length()).append(':').append(part);
            }
            to_check[i] = sb.toString();
            // The first sighting of a key stores 1 and any later sighting stores 2; the loop below
            // adds 3 for keys already written out.
            if (map.containsKey(sb.toString())) {
                map.put(sb.toString(), "2");//more than once
            } else {
                map.put(sb.toString(), "1");//only once
            }
        }
        Cell dst = ref.scratch;
        // dst starts at the input's full size, since the number of kept entries q is only known
        // after the loop; the size is trimmed at the end.
        dst.resize(grid.rowCount(), grid.colCount());
        CellGrid dstGrid = dst.asGrid();
        int q = 0;
        for (int i = 0; i < max_length; i++) {
            String tmp = to_check[i];
            // For entries A, B, A: without exactly_once, A is written first and marked 3 so its
            // repeat is skipped, giving A, B; with exactly_once, both As stay at 2 and only B is
            // written.
            boolean once = map.get(tmp).equals("1");
            if ((map.get(tmp).equals("2") && !exactly_once) || once) {
                for (int j = 0; j < cols; j++) {
                    if (m) {
                        dstGrid.row(q)[j].assign(grid.row(i)[j]);
                    } else {
                        dstGrid.row(j)[q].assign(grid.row(j)[i]);
                    }
                }
                q++;
                // already emitted
                map.put(tmp, "3");
            }
        }
        // Only the entry dimension shrinks to q; the other keeps the input's size.
        dstGrid.setSize(m ? q : dstGrid.rowCount(), m ? dstGrid.colCount() : q);
        ref.setFrom(dst);
    }

    /**
     * Puts the values of a by-array after the grid's columns (m true) or rows (m false) and gives
     * its key, the 1-based place of that column or row.
     */
    private int appendKey(CellGrid grid, Cell by, boolean m) {
        CellGrid values = by.asGrid();
        // The key is the old count, 0-based, so the appended column or row sits at index key and
        // its 1-based key is key + 1.
        int key = m ? grid.colCount() : grid.rowCount();
        grid.resize(m ? grid.rowCount() : key + 1, m ? key + 1 : grid.colCount());
        // The by-array's first column is copied when m is true, its first row otherwise; a 3x2
        // grid with m true grows to 3x3, column index 2 is filled and 3 is returned.
        for (int i = 0; i < (m ? grid.rowCount() : grid.colCount()); i++) {
            (m ? grid.get(i, key) : grid.get(key, i)).assign(m ? values.get(i, 0) : values.get(0, i));
        }
        return key + 1;
    }

    /**
     * Sorts the entries of ref (rows when m is true, columns otherwise) by keys, building the
     * result in ref.scratch and copying it back into ref. Keys are signed 1-based column or row
     * numbers as read by compareRows.
     */
    private void sortByKeys(EvalContext ctx, Cell ref, boolean m, int[] keys) {
        CellGrid grid = ref.asGrid();
        int cols = m ? grid.colCount() : grid.rowCount();
        int max_length = grid.rowCount();
        int colCount = grid.colCount();
        if (!m) {
            max_length = colCount;
        }

        // The sort works on an index array that starts as 0, 1, 2, ... and ends as the order in
        // which entries are copied out.
        int[] sorted = new int[max_length];

        for (int i = 0; i < max_length; i++) {
            sorted[i] = i;
        }

        if (max_length > 1) {
            // A clone serves as the second buffer, because mergeSortIndices swaps the source and
            // destination buffers at each level and both must start in identity order.
            this.mergeSortIndices(ctx, grid, sorted.clone(), sorted, 0, max_length, m, keys);
        }

        Cell dst = ref.scratch;
        dst.resize(grid.rowCount(), grid.colCount());
        CellGrid dstGrid = dst.asGrid();
        // Output row i takes input row sorted[i]; sorted = {2, 0, 1} moves the third row to the
        // top and the first row to the middle.
        if (m) {
            for (int r = 0; r < grid.colCount(); ++r) {
                for (int i = 0; i < max_length; ++i) {
                    dstGrid.row(i)[r].assign(grid.get(sorted[i], r));
                }
            }
        } else {
            for (int r = 0; r < grid.rowCount(); ++r) {
                for (int i = 0; i < max_length; ++i) {
                    dstGrid.row(r)[i].assign(grid.get(r, sorted[i]));
                }
            }
        }

        // The result replaces ref's own value, so the caller reads the sorted grid from the same
        // Cell it passed in.
        ref.setFrom(dst);
    }

    /**
     * Merge sort of indices between fromIndex and toIndex that leaves the sorted order in dest.
     * Both halves are sorted into src, with the buffer roles swapped, and then merged back into
     * dest.
     */
    private void mergeSortIndices(EvalContext ctx, CellGrid grid, int[] src, int[] dest, int fromIndex, int toIndex, boolean m, int[] keys) {
        int size = toIndex - fromIndex;
        // Ranges shorter than 7 are insertion-sorted directly in dest, swapping neighbours while
        // the left one compares greater.
        if (size < 7) {
            // insertion sort on small ranges
            for (int i = fromIndex; i < toIndex; ++i) {
                for (int j = i; j > fromIndex && this.compareRows(ctx, grid, dest[j - 1], dest[j], m, keys) > 0; --j) {
                    int save = dest[j];
                    dest[j] = dest[j - 1];
                    dest[j - 1] = save;
                }
            }
            return;
        }
        // Each half is sorted with dest and src exchanged, so the sorted halves end up in src
        // ready for merging into dest.
        int mid = (fromIndex + toIndex) / 2;
        this.mergeSortIndices(ctx, grid, dest, src, fromIndex, mid, m, keys);
        this.mergeSortIndices(ctx, grid, dest, src, mid, toIndex, m, keys);
        // When the last entry of the left half is not after the first of the right half, the
        // halves are already in order and a plain copy into dest takes the place of the merge.
        if (this.compareRows(ctx, grid, src[mid - 1], src[mid], m, keys) <= 0) {
            System.arraycopy(src, fromIndex, dest, fromIndex, size);
            return;
        }
        int p = fromIndex;
        int q = mid;

        for (int i = fromIndex; i < toIndex; ++i) {
            // The right entry is taken only when the left half is used up or the left entry
            // compares strictly greater, so ties keep left entries first.
            if (q < toIndex && (p >= mid || this.compareRows(ctx, grid, src[p], src[q], m, keys) > 0)) {
                dest[i] = src[q++];
            } else {
                dest[i] = src[p++];
            }
        }
    }

    /**
     * Compares two entries by the keys in order and returns the first nonzero result, negated for
     * a negative key. With a key of 2 and m true, rows are compared by their column index 1.
     */
    private int compareRows(EvalContext ctx, CellGrid grid, int i1, int i2, boolean m, int[] keys) {
        int cmp = 0;
        int rowA = i1;
        int rowB = i2;
        // With one key, a single pass uses compareCells; with several keys, three passes use
        // compareAt with the pass number, each pass walking all keys.
        byte stages = (byte) (keys.length <= 1 ? 1 : 3);

        stageLoop:
        for (int stage = 0; stage < stages; stage++) {
            for (int i = 0; i < keys.length; ++i) {
                int column;
                // The sign only records direction; the absolute value is the 1-based column or
                // row, so -3 reads index 2 and sorts it descending.
                if ((column = keys[i]) < 0) {
                    column = -column;
                }

                CellValue va;
                CellValue vb;
                if (m) {
                    va = grid.get(rowA, column - 1);
                    vb = grid.get(rowB, column - 1);
                } else {
                    va = grid.get(column - 1, rowA);
                    vb = grid.get(column - 1, rowB);
                }

                // An empty or null cell sorts after a non-empty one, and this return comes before
                // the sign is applied, so empties stay last in descending sorts too.
                if (va != null && !va.isEmpty()) {
                    if (vb == null || vb.isEmpty()) {
                        return -1;
                    }
                    cmp = stages <= 1 ? va.compareCells(ctx.engine.host, vb, true, true)
                            : va.compareAt(stage, ctx.engine.host, vb, true, true);
                } else {
                    if (vb != null && !vb.isEmpty()) {
                        return 1;
                    }
                    cmp = 0;
                }

                // The first nonzero comparison ends all passes; equal values move on to the next
                // key, and then to the next pass when there is one.
                if (cmp != 0) {
                    if (keys[i] < 0) {
                        cmp = -cmp;
                    }
                    break stageLoop;
                }
            }
        }

        // When every key ties, the original indices decide, so equal entries keep their input
        // order and no two distinct entries compare as equal.
        return cmp != 0 ? cmp : rowA - rowB;
    }

    /**
     * Filters target by the include grid. Only true booleans and nonzero numbers count toward
     * entries_to_keep.
     */
    private void applyCriteria(EvalContext ctx, int numArgs, Cell target, Cell arr, Cell default_if_empty) {
        CellGrid include = arr.asGrid();

        // entries_to_keep counts every include cell that is a true boolean or a nonzero number,
        // over the whole include grid.
        int entries_to_keep = 0;
        int max_row = include.rowCount();
        int max_col = include.colCount();
        for (int i = 0; i < max_row; i++) {
            CellValue[] row = include.row(i);
            for (int j = 0; j < max_col; j++) {
                CellValue value = row[j];

                if ((value.isBool() && !value.isZero()) || (value.isNumber() && value.number != 0)) {
                    entries_to_keep++;
                }
            }
        }
        // A single-column include filters rows and a single-row include filters columns; a 1x1
        // include sets both flags.
        boolean by_col = max_row > 0 && max_col == 1;

        boolean by_row = max_row == 1 && max_col > 0;

        // Copying happens only when something is kept and target is a range reference on a sheet.
        if (entries_to_keep > 0 && target.isRangeRef() && target.sheet != null) {
            int rows = target.rowCount();
            int cols = target.colCount();
            // whole columns or rows are limited to the used area
            if (rows == 1048576) {
                rows = target.sheet.getLastRow() + 1;
            }

            if (cols == 16384) {
                cols = target.sheet.getLastColumn() + 1;
            }

            // The kept entries set the filtered dimension: a 10x3 range with a 10x1 include
            // holding 4 true values gives a 4x3 result.
            CellGrid dst = target.resize(by_col ? entries_to_keep : rows, by_row ? entries_to_keep : cols);
            // The end row and column come from the possibly limited rows and cols, so a
            // whole-column target reads only up to the sheet's last used row.
            copyFilteredRange(target.sheet, target.row, target.col, target.row - 1 + rows, target.col - 1 + cols, dst, include, by_col, by_row);
        } else if (entries_to_keep == 0 && default_if_empty != null) {
            // Nothing is kept: the if_empty argument is the result.
            target.setFrom(default_if_empty);
        } else {
            // Nothing is kept with no if_empty argument, or target is not a range on a sheet: error 7.
            target.setErrorCode(7);
        }
    }

    /**
     * Copies from the sheet cells, not from the target's values, into dst. An entry is kept
     * only when its include value is true or a nonzero number, and kept entries are packed
     * toward the start.
     */
    private void copyFilteredRange(com.mirafen.sheet.Cell sheet, int startRow, int startCol, int endRow, int endCol, CellGrid dst, CellGrid src, boolean by_col, boolean by_row) {
        int rows = endRow - startRow + 1;
        int cols = endCol - startCol + 1;
        int dstRow = 0;
        int dstCol = 0;
        // Filtering rows: each source row whose include value in column 0 is kept is copied into
        // the next free destination row, so include 1, 0, TRUE puts rows 0 and 2 into destination
        // rows 0 and 1.
        if (by_col) {
            for (int i = 0; i < rows; ++i) {
                CellValue cell;
                boolean delete = !(((cell = src.get(i, 0)).isBool() && !cell.isZero()) || (cell.isNumber() && cell.number != 0));

                if (!delete) {
                    SheetRow srcRow = sheet.rowAt(startRow + i);

                    CellValue[] dstRowValue = dst.row(dstRow++);
                    for (int j = 0; j < cols; ++j) {
                        // A missing sheet row or missing cell resets the destination value instead
                        // of copying, so blanks stay blank in the result.
                        CellData cd = srcRow == null ? null : srcRow.cellAt(startCol + j);
                        if (cd != null) {
                            dstRowValue[j].assign(cd);
                        } else {
                            dstRowValue[j].reset();
                        }
                    }
                }
            }
        }

        // Filtering columns: every row is copied, but only the columns whose include value in row
        // 0 is kept, packed from the left.
        if (by_row) {
            for (int i = 0; i < rows; ++i) {
                SheetRow srcRow = sheet.rowAt(startRow + i);
                CellValue[] dstRowValue = dst.row(i);
                // dstCol restarts at 0 for each row, so every row packs its kept columns to the
                // same positions.
                dstCol = 0;

                for (int j = 0; j < cols; ++j) {
                    CellValue cell;
                    boolean delete = !(((cell = src.get(0, j)).isBool() && !cell.isZero()) || (cell.isNumber() && cell.number != 0));

                    if (!delete) {
                        CellValue val = dstRowValue[dstCol++];
                        CellData cd = srcRow == null ? null : srcRow.cellAt(startCol + j);
                        if (cd != null) {
                            val.assign(cd);
                        } else {
                            val.reset();
                        }
                    }
                }
            }
        }
    }

    /**
     * Evaluates AGGREGATE. The first argument is the function number and the second the options;
     * the values start at stack index x, the third argument. Each case leaves its result in
     * cellStack[x], which is then copied into the first argument.
     */
    private void evaluateFunction(EvalContext ctx, int numArgs) {
        int x = ctx.frame.base + 2;
        Cell funcArg;
        Cell subtABCall = (funcArg = ctx.nextArg()).next();
        Cell arg2 = subtABCall.next();
        // At least 3 arguments are needed and the first two must evaluate; otherwise the first
        // argument gets error 6.
        if (numArgs >= 3 && funcArg.tryEvaluate(ctx) && subtABCall.tryEvaluate(ctx)) {
            int func = (int) funcArg.number;
            int options = (int) subtABCall.number;
            // Options 2, 3, 6 and 7 ignore errors, and 1, 3, 5 and 7 ignore hidden rows; 6 ignores
            // errors only, while 0 and 4 ignore neither.
            boolean ignoreErrors = options == 2 || options == 3 || options == 6 || options == 7;
            boolean ignoreHidden = options == 1 || options == 3 || options == 5 || options == 7;
            switch (func) {
                case 1:
                    // Bit 0 of ctx.flags stops collectArgs from counting text as 0 and booleans as
                    // 0 or 1 in strict mode, and it is cleared right after. Count (2) and COUNTA
                    // (3) leave it clear.
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.scratchB, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 2:
                    this.collectArgs(ctx, ctx.engine.countState, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    break;
                case 3:
                    this.collectArgs(ctx, ctx.engine.scratchA, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    break;
                case 4:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.scratchD, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 5:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.scratchE, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 6:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.scratchG, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 7:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.varA, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 8:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.varB, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 9: {
                    // running sum of the numeric values
                    Accumulator2 acc1 = new Accumulator2() {
                        double total;

                        @Override
                        void reset() {
                            this.total = 0.0D;
                        }

                        @Override
                        void accumulate(double value) {
                            this.total += value;
                        }

                        @Override
                        void writeResult(Cell cell) {
                            cell.setNumber(this.total);
                        }
                    };
                    ctx.flags = 1;
                    this.collectArgs(ctx, acc1, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                }
                case 10:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.varC, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 11:
                    ctx.flags = 1;
                    this.collectArgs(ctx, ctx.engine.varD, numArgs - 2, x, ignoreErrors, ignoreHidden);
                    ctx.flags = 0;
                    break;
                case 12: {
                    // The median uses the same collector as the percentiles, created once on ctx.
                    if (ctx.statsAcc == null) {
                        ctx.statsAcc = new ValueCollector();
                    }
                    // collectCell gathers the values into calc.array as a single row; an error
                    // there skips the median and leaves the error in calc.
                    Cell calc = ctx.cellStack[x];
                    ctx.statsAcc.collectCell(ctx, calc, x, numArgs - 2, ignoreErrors, ignoreHidden, this);
                    if (!calc.isError()) {
                        int count = calc.array.colCount();
                        if (count > 0) {
                            this.calculateByCount(calc.array.row(0), count, false);
                            // After calculateByCount, an odd count takes the middle entry (count 5
                            // reads index 2) and an even count averages the two middle ones (count
                            // 4 averages indices 1 and 2).
                            if ((count & 1) == 1) {
                                calc.setNumber(calc.array.get(0, count / 2).number);
                                break;
                            }
                            int half = count / 2;
                            calc.setNumber((calc.array.get(0, half).number + calc.array.get(0, half - 1).number) / 2.0D);
                            break;
                        }
                        // No values collected gives error 6.
                        if (!calc.isError()) {
                            calc.setError((short) 6);
                        }
                    }
                    break;
                }
                case 13: {
                    if (ctx.arrayAcc == null) {
                        ctx.arrayAcc = new ArrayAccumulator();
                    }
                    Cell calculate = ctx.cellStack[x];
                    // The slot after x holds a copy of the values, so the collected values keep
                    // their original order in calculate.array for the tie-break below.
                    Cell sortedCopy = ctx.cellStack[x + 1];
                    ((ArrayAccumulator) ctx.arrayAcc).calculate(ctx, ctx.cellStack, x, numArgs - 2, ignoreErrors, ignoreHidden, this);
                    if (calculate.isError()) {
                        break;
                    }
                    int count = calculate.array.colCount();
                    if (count > 0) {
                        sortedCopy.ensureArray().setFrom(calculate.array);
                        CellValue[] data = sortedCopy.array.row(0);
                        this.calculateByCount(data, count, false);
                        int max_cols = 0;
                        int d = 0;
                        int max_col = 1;
                        double max_val = 0.0D;

                        // longest run of equal values in the sorted copy
                        for (int i = 0; i < count; ++i) {
                            // d is the length of the current run of equal values, max_col the
                            // longest run seen, max_cols how many runs have that length, and
                            // max_val the value of the first such run. Sorted 1, 2, 2, 3 gives
                            // max_col 2 and max_val 2.
                            if (i != 0 && data[i].number == data[i - 1].number) {
                                if (++d == max_col) {
                                    max_cols++;
                                } else if (d > max_col) {
                                    max_col = d;
                                    max_cols = 1;
                                    max_val = data[i].number;
                                }
                            } else {
                                d = 1;
                            }
                        }
                        // When no value repeats, max_col stays 1 and the case falls through to
                        // error 7.
                        if (max_col > 1) {
                            if (max_cols == 1) {
                                calculate.setNumber(max_val);
                                break;
                            }
                            // several modes: take the one appearing first in the original order
                            CellValue[] original_data = calculate.array.row(0);
                            int lowest_position = count - 1;

                            // d carries over from the first loop while max_val now tracks the
                            // value of the current run; each run reaching max_col looks up its
                            // first position in the original order and keeps the smallest.
                            for (int i = 0; i < count; ++i) {
                                if (i != 0 && data[i].number == max_val) {
                                    if (++d == max_col) {
                                        for (int j = 0; j < count; ++j) {
                                            if (original_data[j].number == max_val) {
                                                if (j >= lowest_position) {
                                                    break;
                                                }
                                                lowest_position = j;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    max_val = data[i].number;
                                    d = 1;
                                }
                            }
                            calculate.setNumber(calculate.array.get(0, lowest_position).number);
                            break;
                        }
                    }

                    // Reached when nothing repeats or no values were collected; both give error 7.
                    calculate.setError((short) 7);
                    break;
                }
                case 14:
                    // Cases 14 to 19 also need the k argument, so fewer than 4 arguments gives
                    // error 3 on the first argument and returns before the copy below.
                    if (numArgs < 4) {
                        funcArg.setError((short) 3);
                        return;
                    }
                    // The helper is created once and cached on ctx, and is handed this function
                    // together with the ignore flags.
                    if (ctx.largeFunc == null) {
                        ctx.largeFunc = new LargeFunction();
                    }
                    ((LargeFunction) ctx.largeFunc).evaluateWithListener(ctx, ctx.cellStack, x, ignoreErrors, ignoreHidden, this);
                    break;
                case 15:
                    if (numArgs < 4) {
                        funcArg.setError((short) 3);
                        return;
                    }
                    if (ctx.smallFunc == null) {
                        ctx.smallFunc = new SmallFunction();
                    }
                    ((SmallFunction) ctx.smallFunc).evaluateWithListener(ctx, ctx.cellStack, x, ignoreErrors, ignoreHidden, this);
                    break;
                case 16:
                    if (numArgs < 4) {
                        funcArg.setError((short) 3);
                        return;
                    }
                    if (ctx.statsAcc == null) {
                        ctx.statsAcc = new ValueCollector();
                    }
                    this.interpolatePercentile(ctx, ctx.cellStack, x, false, ignoreErrors, ignoreHidden);
                    break;
                case 17: {
                    if (numArgs < 4) {
                        funcArg.setError((short) 3);
                        return;
                    }
                    if (ctx.statsAcc == null) {
                        ctx.statsAcc = new ValueCollector();
                    }
                    Cell k;
                    // Matches QUARTILE.INC's handling, but starts at x and passes the AGGREGATE
                    // ignore flags.
                    if ((k = ctx.cellStack[x + 1]).tryEvaluate(ctx)) {
                        double quartInc = DoubleCodec.truncate(k.number);
                        k.number = quartInc * 0.25D;
                        this.interpolatePercentile(ctx, ctx.cellStack, x, false, ignoreErrors, ignoreHidden);
                    } else {
                        ctx.abort(2, x);
                    }
                    break;
                }
                case 18:
                    if (numArgs < 4) {
                        funcArg.setError((short) 3);
                        return;
                    }
                    if (ctx.statsAcc == null) {
                        ctx.statsAcc = new ValueCollector();
                    }
                    this.interpolatePercentile(ctx, ctx.cellStack, x, true, ignoreErrors, ignoreHidden);
                    break;
                case 19: {
                    if (numArgs < 4) {
                        funcArg.setError((short) 3);
                        return;
                    }
                    // arg2 is the first value argument at x, so kr is the k at x + 1; it is
                    // divided by 4 without truncation, as in QUARTILE.EXC.
                    Cell kr = arg2.next();
                    if (!kr.tryEvaluate(ctx)) {
                        ctx.abort(2, x);
                        break;
                    }
                    kr.setNumber(kr.rawNumber() / 4.0D);
                    if (ctx.statsAcc == null) {
                        ctx.statsAcc = new ValueCollector();
                    }
                    this.interpolatePercentile(ctx, ctx.cellStack, x, true, ignoreErrors, ignoreHidden);
                    break;
                }
                default:
                    break;
            }

            // The result left in cellStack[x] becomes the first argument's value, where the caller
            // reads it; after a failed abort that is whatever abort left there.
            funcArg.setFrom(arg2);
        } else {
            funcArg.setError((short) 6);
        }
    }

    /**
     * Feeds every numeric value from numArgs arguments, starting at startArg, into acc and writes
     * the result to ctx.cellStack[startArg]. Any failure aborts all numArgs arguments and returns
     * without writing.
     */
    void collectArgs(EvalContext ctx, Accumulator2 acc, int numArgs, int startArg, boolean ignoreErrors, boolean ignoreHidden) {
        // The accumulator is reset first so state from a previous call does not leak into this
        // result.
        acc.reset();
        int count = 0;

        while (count < numArgs) {
            Cell arg = ctx.cellStack[startArg + count];
            // A single-cell reference is read straight from the sheet; a reference with no sheet
            // gives error 4 and aborts all arguments.
            if (arg.isSingleCell()) {
                if (arg.sheet == null) {
                    arg.setError((short) 4);
                    ctx.abort(numArgs, startArg);
                    return;
                }

                CellData cd = arg.sheet.dataAt(arg.getRow1(), arg.getCol1());

                if (cd != null) {
                    if (cd.isNumber()) {
                        acc.accumulate(cd.number);
                    } else if (!cd.isError() || ignoreErrors) {
                        // Non-numbers count only in strict mode with flag bit 0 clear: text adds 0
                        // and other values add 1 when their number is nonzero, 0 otherwise; when
                        // not counted they are skipped.
                        if (ctx.settings.strict && (ctx.flags & 1) == 0) {
                            if (cd.isText()) {
                                acc.accumulate(0.0D);
                            } else {
                                acc.accumulate(cd.number == 0.0D ? 0.0D : 1.0D);
                            }
                        }
                    } else {
                        arg.setError(cd.errorCode());
                        ctx.abort(numArgs, startArg);
                        return;
                    }
                }
            } else if (arg.isRangeRef()) {
                if (!this.collectRange(ctx, acc, arg.sheet, arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2(), startArg, ignoreErrors, ignoreHidden)) {
                    ctx.abort(numArgs, startArg);
                    return;
                }
            } else if (arg.isUnion()) {
                for (int i = 0; i < arg.unions.size(); ++i) {
                    CellRange ref = arg.unions.get(i);
                    if (!this.collectRange(ctx, acc, arg.unions.sheet, ref.getLeft(), ref.getTop(), ref.getRight(), ref.getBottom(), startArg, ignoreErrors, ignoreHidden)) {
                        ctx.abort(numArgs, startArg);
                        return;
                    }
                }
            } else {
                if (arg.isNumber()) {
                    acc.accumulate(arg.number);
                } else if (arg.isRowRange()) {
                    // The same rectangle is scanned on each sheet of arg.sheetList from rowStart
                    // to rowEnd.
                    for (int r = arg.rowStart; r <= arg.rowEnd; ++r) {
                        if (!this.collectRange(ctx, acc, arg.sheetList.get(r), arg.row, arg.col, arg.endRow, arg.endCol, startArg, ignoreErrors, ignoreHidden)) {
                            ctx.abort(numArgs, startArg);
                            return;
                        }
                    }
                } else if (arg.isCachedGrid() || arg.isGrid()) {
                    // A cached grid is read in preference to arg.array.
                    CellGrid cg = arg.isCachedGrid() ? arg.cachedGrid : arg.array;
                    int max_rows = cg.rowCount();
                    int max_cols = cg.colCount();

                    for (int r = 0; r < max_rows; ++r) {
                        CellValue[] row = cg.row(r);

                        for (int c = 0; c < max_cols; ++c) {
                            CellValue cell = row[c];

                            // Inside arrays, only numbers are accumulated; text and booleans are
                            // skipped whatever the mode, and an error aborts unless errors are
                            // ignored.
                            if (cell.isNumber()) {
                                acc.accumulate(cell.number);
                            } else if (cell.isError() && !ignoreErrors) {
                                arg.setError(cell.errorCode());
                                ctx.abort(numArgs, startArg);
                                return;
                            }
                        }
                    }
                } else {
                    // Any other argument must evaluate to a number; when it cannot, error 3 is set
                    // unless an error is already there, and all arguments are aborted.
                    if (!arg.tryEvaluate(ctx)) {
                        if (!arg.isError()) {
                            arg.setError((short) 3);
                        }

                        ctx.abort(numArgs, startArg);
                        return;
                    }

                    acc.accumulate(arg.number);
                }
            }

            ++count;
        }

        // The result goes to the first value argument's slot, the one evaluateFunction copies into
        // the function's own result.
        acc.writeResult(ctx.cellStack[startArg]);
    }

    /**
     * Scans a rectangle of sheet. Failure is reported by setting the error on ctx.cellStack[argIndex]
     * and returning false, and the caller aborts.
     */
    private boolean collectRange(EvalContext ctx, Accumulator2 acc, com.mirafen.sheet.Cell sheet, int startRow, int startCol, int endRow, int endCol, int argIndex, boolean ignoreErrors, boolean ignoreHidden) {
        if (sheet == null) {
            ctx.cellStack[argIndex].setError((short) 4);
            return false;
        } else {
            // endRow is limited to sheet.maxRow and endCol to each row's lastCol, so whole-column
            // references only visit cells that exist.
            if (endRow > sheet.maxRow()) {
                endRow = sheet.maxRow();
            }

            for (int r = startRow; r <= endRow; ++r) {
                SheetRow row;
                // Missing rows are skipped, and hidden rows only when ignoreHidden is set.
                if ((row = sheet.rowAt(r)) != null && (!sheet.isHidden(r) || !ignoreHidden)) {
                    int maxCol = endCol;
                    if (maxCol > row.lastCol()) {
                        maxCol = row.lastCol();
                    }

                    for (int c = startCol; c <= maxCol; ++c) {
                        CellData cd = row.cellAt(c);

                        if (cd != null) {
                            if (cd.isNumber()) {
                                acc.accumulate(cd.number);
                            } else if (!cd.isError() || ignoreErrors) {
                                if (ctx.settings.strict && (ctx.flags & 1) == 0) {
                                    if (cd.isText()) {
                                        acc.accumulate(0.0D);
                                    } else {
                                        acc.accumulate(cd.number == 0.0D ? 0.0D : 1.0D);
                                    }
                                }
                            } else {
                                ctx.cellStack[argIndex].setError(cd.errorCode());
                                return false;
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Walks the arguments as the Accumulator2 overload does, but passes each non-error value of
     * any type to acc.accumulateValue, or the whole argument to accumulateCell, and records in
     * ctx.sawEmpty whether an empty cell, missing row or limited area was met.
     */
    void collectArgs(EvalContext ctx, Accumulator acc, int numArgs, int startArg, boolean ignoreErrors, boolean ignoreHidden) {
        // Cleared first so a flag left over from an earlier call is not read as this call's
        // result.
        ctx.sawEmpty = false;
        acc.reset();
        int count = 0;

        while (count < numArgs) {
            Cell arg = ctx.cellStack[startArg + count];
            if (arg.isSingleCell()) {
                if (arg.sheet == null) {
                    arg.setError((short) 4);
                    ctx.abort(numArgs, startArg);
                    return;
                }
                CellData cd = arg.sheet.dataAt(arg.getRow1(), arg.getCol1());
                if (cd != null) {
                    if (cd.isError() && !ignoreErrors) {
                        arg.setError(cd.errorCode());
                        ctx.abort(numArgs, startArg);
                        return;
                    }
                    // Any non-error value, text included, goes to the accumulator, which decides
                    // how it counts; an error reaches here only when errors are ignored.
                    acc.accumulateValue(ctx.engine.host, cd);
                } else {
                    ctx.sawEmpty = true;
                }
            } else if (arg.isRangeRef()) {
                if (!this.collectRange(ctx, acc, arg.sheet, arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2(), startArg, ignoreErrors, ignoreHidden)) {
                    ctx.abort(numArgs, startArg);
                    return;
                }
            } else if (arg.isUnion()) {
                for (int i = 0; i < arg.unions.size(); ++i) {
                    CellRange ref = arg.unions.get(i);
                    if (!this.collectRange(ctx, acc, arg.unions.sheet, ref.getLeft(), ref.getTop(), ref.getRight(), ref.getBottom(), startArg, ignoreErrors, ignoreHidden)) {
                        ctx.abort(numArgs, startArg);
                        return;
                    }
                }
            } else {
                if (arg.isRowRange()) {
                    for (int r = arg.rowStart; r <= arg.rowEnd; ++r) {
                        if (!this.collectRange(ctx, acc, arg.sheetList.get(r), arg.row, arg.col, arg.endRow, arg.endCol, startArg, ignoreErrors, ignoreHidden)) {
                            ctx.abort(numArgs, startArg);
                            return;
                        }
                    }
                } else if (arg.isCachedGrid() || arg.isGrid()) {
                    CellGrid cg = arg.isCachedGrid() ? arg.cachedGrid : arg.array;
                    int max_rows = cg.rowCount();
                    int max_cols = cg.colCount();

                    for (int r = 0; r < max_rows; ++r) {
                        CellValue[] row = cg.row(r);

                        for (int c = 0; c < max_cols; ++c) {
                            CellValue cell = row[c];
                            // Unlike single cells, which take only the error code, the whole error
                            // value from the array is copied into arg before aborting.
                            if (!ignoreErrors && cell.isError()) {
                                arg.assign(cell);
                                ctx.abort(numArgs, startArg);
                                return;
                            }
                            acc.accumulateValue(ctx.engine.host, cell);
                        }
                    }
                } else {
                    // A plain argument that holds an error aborts unless errors are ignored;
                    // otherwise it is handed as a whole to accumulateCell.
                    if (arg.isError() && !ignoreErrors) {
                        ctx.abort(numArgs, startArg);
                        return;
                    }

                    acc.accumulateCell(ctx, arg);
                }
            }

            ++count;
        }

        // setResult writes into the first value argument's slot, which the caller reads as the
        // aggregate result.
        acc.setResult(ctx.cellStack[startArg]);
    }

    boolean collectRange(EvalContext ctx, Accumulator acc, com.mirafen.sheet.Cell sheet, int startRow, int startCol, int endRow, int endCol, int argIndex, boolean ignoreErrors, boolean ignoreHidden) {
        if (sheet == null) {
            ctx.cellStack[argIndex].setError((short) 4);
            return false;
        } else {
            // Limiting the area to the sheet's last row also counts as meeting an empty cell, so
            // sawEmpty is set.
            if (endRow > sheet.maxRow()) {
                endRow = sheet.maxRow();
                ctx.sawEmpty = true;
            }

            for (int r = startRow; r <= endRow; ++r) {
                SheetRow row;
                // getRow and row.cells are used directly; a missing row counts as empty before the
                // hidden check, so it sets sawEmpty even when hidden rows are ignored.
                if ((row = sheet.getRow(r)) == null) {
                    ctx.sawEmpty = true;
                } else if (!sheet.isHidden(r) || !ignoreHidden) {
                    int maxCol = endCol;
                    if (maxCol > row.lastCol()) {
                        maxCol = row.lastCol();
                        ctx.sawEmpty = true;
                    }
                    CellData[] cells = row.cells;
                    for (int c = startCol; c <= maxCol; ++c) {
                        CellData cd;
                        if ((cd = cells[c]) != null) {
                            // An ignored error is skipped rather than handed to acc, unlike the
                            // single-cell path of collectArgs, which passes it to accumulateValue.
                            if (cd.isError()) {
                                if (ignoreErrors) {
                                    continue;
                                }
                                ctx.cellStack[argIndex].setError(cd.errorCode());
                                return false;
                            }
                            acc.accumulateValue(ctx.engine.host, cd);
                        } else {
                            ctx.sawEmpty = true;
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Computes a percentile of the values in args[startArg] at the fraction in args[startArg + 1],
     * which may be one number or a grid of them, and writes the number or grid of results into
     * args[startArg]. exc selects the exclusive formula with rank k*(n+1), otherwise k*(n-1).
     */
    void interpolatePercentile(EvalContext ctx, Cell[] args, int startArg, boolean exc, boolean ignoreErrors, boolean ignoreHidden) {
        Cell output = args[startArg];
        output.prepare();

        // fixedValue is 0 for a single fraction and 1 for a grid; a single fraction that cannot be
        // evaluated aborts both arguments.
        Cell second = args[startArg + 1];
        // the percentile argument may be an array of values
        int fixedValue = !second.isCachedGrid() && !second.isGrid() ? 0 : 1;
        CellGrid cellGrid = null;

        if (fixedValue == 0 && !second.tryEvaluate(ctx)) {
            ctx.abort(2, startArg);
            return;
        }
        if (fixedValue != 0) {
            if (second.isCachedGrid()) {
                // A fresh grid is made when array is missing or shares the cached grid, because
                // the results are later written into these cells and must not change the cached
                // grid.
                if (second.cachedGrid == second.array || second.array == null) {
                    second.array = new CellGrid();
                }

                second.array.setFrom(second.cachedGrid);
            }

            cellGrid = second.array;
            for (int r = 0; r < cellGrid.rowCount(); ++r) {
                int c = 0;
                while (c < cellGrid.colCount()) {
                    CellValue v = cellGrid.get(r, c);
                    // Each fraction must parse and lie in 0..1; one outside gives error 6, and a
                    // parse failure uses the cell's number as the error code.
                    if (v.parse(ctx.engine.host)) {
                        if (!(v.number < 0.0D) && !(v.number > 1.0D)) {
                            c++;
                            continue;
                        }
                        output.setError((short) 6);
                        return;
                    }

                    output.setError((short) (int) v.number);
                    return;
                }
            }
        } else if (second.number < 0.0D || second.number > 1.0D) {
            output.setError((short) 6);
            return;
        }

        // Collects the first argument's values into output.array as one row; an error there ends
        // the method with that error.
        ctx.statsAcc.collectCell(ctx, output, startArg, 1, ignoreErrors, ignoreHidden, this);
        if (output.isError()) {
            return;
        }

        int n = output.array.colCount();
        if (n > 0) {
            CellValue[] a = output.array.row(0);
            this.calculateByCount(a, n, false);
            // For a single fraction the inner code returns after one pass, so these loops run to
            // their bounds only for a grid, whose cells are replaced by their results in place.
            for (int r = 0; fixedValue == 0 || r < cellGrid.rowCount(); ++r) {
                for (int c = 0; fixedValue == 0 || c < cellGrid.colCount(); ++c) {
                    CellValue v = fixedValue != 0 ? cellGrid.get(r, c) : second;
                    if (exc) {
                        // Exclusive rank u = k*(n+1) must lie in 1..n: with n = 4, k = 0.1 gives u
                        // = 0.5 and error 6, while k = 0.5 gives u = 2.5.
                        double u = v.number * (n + 1);
                        int rank = (int) u;
                        double frac = u - rank;
                        if (u < 1.0D || u > n) {
                            output.setError((short) 6);
                            return;
                        }
                        if (fixedValue == 0) {
                            double delta = 1.0D / (n + 1);
                            double lower = 0.0D;
                            if (rank > 0) {
                                lower = a[rank - 1].number;
                            }

                            // p/delta equals u, so this moves from a[rank-1] toward a[rank] by
                            // frac. For example, n=4 and p=0.5 give u=2.5 and
                            // a[1]+0.5*(a[2]-a[1]), halfway between the second and third values.
                            // At rank n, frac is 0, so a[rank] is not read past the end.
                            output.setNumber(lower + (frac > 0.0D ? (a[rank].number - lower) * (v.number / delta - rank) : 0.0D));
                            return;
                        }

                        // Same interpolation for grid entries, between the 1-based positions rank
                        // and rank + 1; a whole u leaves frac 0 and reads a[rank-1] alone.
                        v.setNumber(a[rank - 1].number + (frac > 0.0D ? frac * (a[rank].number - a[rank - 1].number) : 0.0D));
                    } else {
                        // Inclusive rank u = k*(n-1): with n = 5 and k = 0.3, u = 1.2 gives a[1] +
                        // 0.2*(a[2]-a[1]); k = 1 gives rank n-1 with frac 0, so a[rank+1] is not
                        // read.
                        double u = v.number * (n - 1);
                        int rank = (int) u;
                        double frac = u - rank;
                        if (fixedValue == 0) {
                            output.setNumber(a[rank].number + (frac <= 0.0D ? 0.0D : frac * (a[rank + 1].number - a[rank].number)));
                            return;
                        }

                        v.setNumber(a[rank].number + (frac <= 0.0D ? 0.0D : frac * (a[rank + 1].number - a[rank].number)));
                    }
                }
            }
            // The grid of results replaces output's value so every fraction's percentile is
            // returned in the fraction grid's shape.
            output.ensureArray();
            output.array.setFrom(cellGrid);
            return;
        }
        // No values collected gives error 6.
        output.setError((short) 6);
    }

    /**
     * Looks up lookupValueCell in row1..row2, col1..col2 and writes the result back into
     * lookupValueCell. That result is the 1-based position when returnPosition is set, otherwise
     * the matching cell of returnArrayCell, or outputCell's value when nothing matches. match_type
     * 0 is exact, 2 wildcard, 1 next larger and -1 next smaller. match_mode -1 searches from the
     * end; with those match types, 2 and -2 search from the start, which also fits sorted data.
     */
    private static void searchMatch(EvalContext ctx, com.mirafen.sheet.Cell lookupTableSheet, Cell lookupValueCell, Cell outputCell, Cell rgRef, int row1, int col1, int row2, int col2, com.mirafen.sheet.Cell returnArraySheet, Cell returnArrayCell, int match_type, int match_mode, boolean returnPosition) {
        int firstRow = row1;
        int firstCol = col1;
        boolean isGrid = rgRef.isGridRef();
        // The range is searched down its rows when it is at least as tall as it is wide, otherwise
        // across its columns; a 1x1 range is searched vertically.
        boolean vertical = col2 - col1 <= row2 - row1;
        boolean strict = ctx.settings.strict;
        // The error used when a match lies outside the sheet's bounds: 3 in strict mode, 7
        // otherwise.
        int errorCode = strict ? 3 : 7;
        TokenScanner scanner = null;
        TokenScanner candidateScanner = null;
        // Wildcard matching needs two TokenScanner objects from the engine; they are released
        // after the loop.
        if (match_type == 2) {
            scanner = ctx.engine.obtainScanner();
            candidateScanner = ctx.engine.obtainScanner();
        }
        int row = row1;
        int col = col1;
        boolean reverse = match_mode == -1;
        if (reverse) {
            row = row2;
            col = col2;
        }
        SheetRow sheetRow = null;
        CellGrid grid = null;
        if (isGrid) {
            grid = rgRef.asGrid();
            if (!vertical) {
                grid.row(row);
            }
        } else {
            // For sheet ranges row2 is limited to the sheet's row limit; a horizontal search reads
            // one sheet row, whose absence sets col2 to -1 so the loop below never starts.
            if (row2 >= lookupTableSheet.rowLimit()) {
                row2 = lookupTableSheet.rowLimit() - 1;
            }

            if (!vertical) {
                if ((sheetRow = lookupTableSheet.rowAt(row)) == null) {
                    col2 = -1;
                } else if (col2 >= sheetRow.colCount()) {
                    col2 = sheetRow.colCount() - 1;
                }
            }
        }

        int foundRow = -1;
        int foundCol = -1;
        int bestRow = -1;
        int bestCol = -1;
        short type = (short) lookupValueCell.type;
        boolean wildcard = match_type == 2;
        byte multiplier = (byte) (match_mode == -2 ? -1 : 1);
        // Binary search runs only for match_mode 2 or -2 with a match_type outside -1..2, and
        // never for text lookups in strict mode; -2 flips comparisons through multiplier.
        boolean binary = (match_mode == -2 || match_mode == 2) && match_type != 0 && match_type != 2
                && match_type != 1 && match_type != -1 && !(type == 2 && strict);
        // Exact-only covers match types 0 and 2, and any text lookup in strict mode.
        boolean exactOnly = match_type == 0 || match_type == 2 || (type == 2 && strict);
        boolean approximate = match_type == 1 || match_type == -1;
        boolean nextLarger = match_type == 1;
        boolean nextSmaller = match_type == -1;
        CellValue best = new CellValue();
        // best starts at the far end for the direction searched, so the first fitting candidate
        // always replaces it; text starts as an empty string.
        if (type == 1) {
            if (nextLarger) {
                best.setNumber(Double.MAX_VALUE);
            } else {
                best.setNumber(-1.7976931348623157E308D);
            }
        }
        if (type == 2) {
            best.setString("");
        }
        // An empty lookup value, or a boolean one in strict mode, is searched as type 1.
        if (lookupValueCell.isEmpty() || strict && lookupValueCell.isBool()) {
            type = 1;
            lookupValueCell.setType((short) 1);
        }

        // A range with no cells skips the loop entirely, so nothing is found and outputCell's
        // value is used.
        if (row1 <= row2 && col1 <= col2) {
            // Binary search starts at the middle of the range along the search direction.
            if (binary) {
                if (vertical) {
                    row = (row1 + row2) / 2;
                } else {
                    col = (col1 + col2) / 2;
                }
            }

            while (true) {
                CellValue candidate = null;
                if (!isGrid) {
                    if (binary) {
                        // nearest non-empty cell of the same type around the midpoint
                        if (vertical) {
                            // From the midpoint the search moves down to the first non-empty cell
                            // of the lookup's type, and if none is found before row2, back up from
                            // the midpoint.
                            int start = row;
                            while (row <= row2 && candidate == null) {
                                if ((sheetRow = lookupTableSheet.existingRow(row)) == null || col >= sheetRow.colCount()
                                        || (candidate = sheetRow.cells[col]) == null || candidate.isEmpty()
                                        || lookupValueCell.typeCode() != candidate.typeCode()) {
                                    candidate = null;
                                    row++;
                                }
                            }
                            if (row >= row2 && candidate == null) {
                                row = start;
                                while (row >= row1 && candidate == null) {
                                    if ((sheetRow = lookupTableSheet.existingRow(row)) == null || col >= sheetRow.colCount()
                                            || (candidate = sheetRow.cells[col]) == null || candidate.isEmpty()
                                            || lookupValueCell.typeCode() != candidate.typeCode()) {
                                        candidate = null;
                                        row--;
                                    }
                                }
                            }
                        } else {
                            int start = col;
                            while (col <= col2 && candidate == null) {
                                if ((candidate = sheetRow.cells[col]) == null || candidate.isEmpty()
                                        || lookupValueCell.typeCode() != candidate.typeCode()) {
                                    candidate = null;
                                    col++;
                                }
                            }
                            if (col >= col2 && candidate == null) {
                                col = start;
                                while (col >= col1 && candidate == null) {
                                    if ((candidate = sheetRow.cells[col]) == null || candidate.isEmpty()
                                            || lookupValueCell.typeCode() != candidate.typeCode()) {
                                        candidate = null;
                                        col--;
                                    }
                                }
                            }
                        }
                    } else if (vertical) {
                        // Linear reads turn a missing row or cell into ctx.emptyValue, so blanks
                        // still take part in comparisons.
                        if ((sheetRow = lookupTableSheet.existingRow(row)) == null || col >= sheetRow.colCount()
                                || (candidate = sheetRow.cells[col]) == null) {
                            candidate = ctx.emptyValue;
                        }
                    } else if ((candidate = sheetRow.cells[col]) == null) {
                        candidate = ctx.emptyValue;
                    }
                } else if (!binary) {
                    // Linear grid reads likewise use ctx.emptyValue for a null grid cell.
                    if ((candidate = grid.row(row)[col]) == null) {
                        candidate = ctx.emptyValue;
                    }
                } else {
                    // For a binary search in a grid, the cell at col is searched downward from row,
                    // then upward, for the nearest non-empty cell of the lookup's type.
                    int start = row;
                    while (row <= row2 && candidate == null) {
                        if ((candidate = grid.row(row)[col]) == null || candidate.isEmpty()
                                || lookupValueCell.typeCode() != candidate.typeCode()) {
                            candidate = null;
                            row++;
                        }
                    }
                    if (row >= row2 && candidate == null) {
                        row = start;
                        while (row >= row1 && candidate == null) {
                            if ((candidate = grid.row(row)[col]) == null || candidate.isEmpty()
                                    || lookupValueCell.typeCode() != candidate.typeCode()) {
                                candidate = null;
                                row--;
                            }
                        }
                    }
                }
                // A null candidate arises only when binary probing finds no cell of the lookup's
                // type on either side, which ends the search.
                if (candidate == null) {
                    break;
                }
                if (wildcard) {
                    // Wildcard search stops at the first text cell that strMatch accepts against
                    // the lookup text; other types are skipped.
                    if (candidate.isText() && strMatch(scanner.setSource(lookupValueCell.text), candidateScanner.setSource(candidate.text))) {
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                } else {
                    short valueType = candidate.typeCode();
                    if (!exactOnly) {
                        if (!approximate) {
                            if (!binary) {
                                // Only binary search reaches the narrowing below; a match_type
                                // outside -1..2 combined with a linear match_mode gives error 3.
                                lookupValueCell.setError((short) 3);
                                return;
                            }
                            if (candidate.isEmpty()) {
                                throw new AssertionError();
                            }
                            // Binary step: compare >= 0 records the cell when its type fits and
                            // moves the lower bound past it, otherwise the upper bound moves below
                            // it. Sorted 10, 20, 30 looking up 25 probes 20, records it, probes
                            // 30, then ends with 20.
                            int compare = (strict && type == 1 && valueType == 2 ? 1 : lookupValueCell.compareWithCell(candidate, ctx)) * multiplier;
                            if (compare >= 0) {
                                if (compare != 0 ? type == valueType || type == 1 && valueType == 2 : (type == 2) == (valueType == 2)) {
                                    foundRow = row;
                                    foundCol = col;
                                }
                                if (vertical) {
                                    row1 = row + 1;
                                } else {
                                    col1 = col + 1;
                                }
                            } else if (vertical) {
                                row2 = row - 1;
                            } else {
                                col2 = col - 1;
                            }
                            if (vertical) {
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
                        // Approximate linear search over candidates of the lookup's type: an exact
                        // hit stops at once; otherwise the nearest larger (match_type 1) or
                        // smaller (-1) is held in best. Looking up 25 in 10, 30, 20 keeps 30 for
                        // next larger and 20 for next smaller.
                        if (type == valueType && (!strict || type != 2)) {
                            if (type == 2) {
                                int compare = candidate.text.compare(lookupValueCell.text, false);
                                if (compare == 0) {
                                    foundRow = row;
                                    foundCol = col;
                                    break;
                                }
                                if (nextLarger && compare > 0 && (best.isEmpty() || candidate.text.compare(best.text, false) < 0)
                                        || nextSmaller && compare < 0 && (best.isEmpty() || candidate.text.compare(best.text, false) > 0)) {
                                    best.assign(candidate);
                                    bestRow = row;
                                    bestCol = col;
                                }
                            } else {
                                int compare = lookupValueCell.compareWithCell(candidate, ctx);
                                if (compare == 0) {
                                    foundRow = row;
                                    foundCol = col;
                                    break;
                                }
                                if (nextLarger && compare < 0 && candidate.compareTo(best) < 0 || nextSmaller && compare > 0 && candidate.compareTo(best) > 0) {
                                    best.assign(candidate);
                                    bestRow = row;
                                    bestCol = col;
                                }
                            }
                        } else if (lookupValueCell.text.equalsIgnoreCase(candidate.text)) {
                            // A candidate of another type, or a text candidate in strict mode,
                            // still counts as found when its text equals the lookup text ignoring
                            // case.
                            foundRow = row;
                            foundCol = col;
                            break;
                        }
                    } else if (type == valueType && (strict && type == 2 ? lookupValueCell.text.equalsIgnoreCase(candidate.text)
                            : type == 2 ? candidate.text.compareLocale(ctx.engine.host, lookupValueCell.text, true) == 0
                            : lookupValueCell.compareWithCell(candidate, ctx) == 0)) {
                        // An exact match needs the same type: strict text compares ignoring case,
                        // other text uses compareLocale, and all other types use compareWithCell.
                        foundRow = row;
                        foundCol = col;
                        break;
                    }
                }
                // Steps one cell along the search direction, backward when reverse, and ends once
                // past the first or last row or column.
                if (reverse ? vertical ? --row < row1 : --col < col1 : vertical ? ++row > row2 : ++col > col2) {
                    break;
                }
            }
        }

        if (scanner != null) {
            ctx.engine.release(candidateScanner);
            ctx.engine.release(scanner);
        }

        // With approximate matching and no exact hit, the best candidate's position becomes the
        // match.
        if (approximate) {
            if (bestRow >= 0 && foundRow == -1) {
                foundRow = bestRow;
            }

            if (bestCol >= 0 && foundCol == -1) {
                foundCol = bestCol;
            }
        }

        // The return array is narrowed to a single row when vertical, otherwise to a single
        // column, at the match's offset.
        if (foundRow >= 0) {
            int offset;
            // The return array is narrowed to its row at the match's offset when vertical,
            // otherwise to its column at that offset. offset counts from the range start; e.g.
            // rows 5..9 matched at 7 give offset 2 and position 3.
            if (vertical) {
                offset = foundRow - firstRow;
                int returnRow = returnArrayCell.isGridRef() ? foundRow : returnArrayCell.getRow1() + offset;
                returnArrayCell.setRow1(returnRow);
                returnArrayCell.setRow2(returnRow);
            } else {
                offset = foundCol - firstCol;
                int returnCol = returnArrayCell.isGridRef() ? foundCol : returnArrayCell.getCol1() + offset;
                returnArrayCell.setCol1(returnCol);
                returnArrayCell.setCol2(returnCol);
            }

            // Only a match within the sheet's column and row bounds produces a result and clears
            // errorCode; otherwise the lookup gets error 3 or 7.
            if (foundCol >= 0 && foundCol <= 16383 && foundRow >= 0 && foundRow <= 1048575) {
                if (returnPosition) {
                    lookupValueCell.setInteger(offset + 1);
                } else if (returnArrayCell.isGridRef()) {
                    // Grid lookups index the return grid at the match's offset.
                    lookupValueCell.assign(returnArrayCell.asGrid().get(vertical ? offset : 0, vertical ? 0 : offset));
                } else {
                    int topRow = returnArrayCell.getRow1();
                    int bottomRow = returnArrayCell.getRow2();
                    int leftCol = returnArrayCell.getCol1();
                    int rightCol = returnArrayCell.getCol2();
                    // A one-cell return area gives a single-cell reference; a larger one gives a
                    // range.
                    if (returnArrayCell.isRangeRef() && topRow == bottomRow && leftCol == rightCol || returnArrayCell.isSingleCell()) {
                        lookupValueCell.setRef(returnArraySheet, topRow, leftCol);
                    } else {
                        lookupValueCell.setRange(returnArraySheet, topRow, leftCol, bottomRow, rightCol);
                        // When the evaluation has an origin, the range is cut to the cell at the
                        // current cell's offset within its formula range: with that range starting
                        // at row 10 and the current cell at row 12, topRow + 2 is used.
                        if (ctx.hasOrigin()) {
                            Formula cr = ctx.currentCell.formula;
                            lookupValueCell.setRef(returnArraySheet, topRow + ctx.currentCell.row - cr.getRow1(), leftCol + ctx.currentCell.col - cr.getCol1());
                        }
                    }
                }
                errorCode = 0;
            }
            if (errorCode != 0) {
                lookupValueCell.setError((short) errorCode);
            }
            return;
        }
        // No match: the lookup value becomes outputCell's value, XLOOKUP's if_not_found or the
        // Cell built with error code 7.
        lookupValueCell.setFrom(outputCell);
    }
}
