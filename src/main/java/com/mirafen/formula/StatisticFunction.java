/*
 * Evaluates database-style statistics selected by mode: the database and criteria arguments become
 * single ranges, the field is checked, and a StatisticsAccumulator kept in the context gathers
 * counts, sums and extremes over the supplied rows. The mode turns those totals into the result,
 * written into the first argument; bad ranges give error 4, a bad field error 3, too few values
 * error 2.
 */
package com.mirafen.formula;

import com.mirafen.CellException;

class StatisticFunction extends BaseFunction
{
    byte mode;

    StatisticFunction()
    {
        new StatisticFunction((short) 42, (byte) 0).flags = 4128; // average
        new StatisticFunction((short) 40, (byte) 1).flags = 4128; // count
        new StatisticFunction((short) 199, (byte) 2).flags = 4128; // counta
        new StatisticFunction((short) 235, (byte) 3).flags = 4128; // get
        new StatisticFunction((short) 44, (byte) 4).flags = 4128; // max
        new StatisticFunction((short) 43, (byte) 5).flags = 4128; // min
        new StatisticFunction((short) 189, (byte) 6).flags = 4128; // product
        new StatisticFunction((short) 45, (byte) 7).flags = 4128; // stdev
        new StatisticFunction((short) 195, (byte) 8).flags = 4128; // stdevp
        new StatisticFunction((short) 41, (byte) 9).flags = 4128; // sum
        new StatisticFunction((short) 47, (byte) 10).flags = 4128; // var
        new StatisticFunction((short) 196, (byte) 11).flags = 4128; // varp
    }

    StatisticFunction(final short n, final byte b)
    {
        super(n);
        this.mode = b;
        // the database and the criteria are ranges; the field is a value
        markRefArg(1);
        markRefArg(3);
    }

    @Override
    public void evaluate(final EvalContext ctx, final Cell[] array, final int n)
    {
        // The accumulator is created once per context and reused, so its ranges and column index
        // carry over between calls.
        if (ctx.statistics == null) {
            ctx.statistics = new StatisticsAccumulator(ctx);
        }

        final Cell cell = array[n];
        Cell cell2 = array[n + 1];
        final Cell cell3 = array[n + 2];
        // Both ranges are written into reusable context ranges and each must have size 1, or the
        // result is error 4.
        if (!cell.toRange(ctx.criteriaRange) || !cell3.toRange(ctx.secondaryRange) || ctx.criteriaRange.size() != 1 || ctx.secondaryRange.size() != 1) {
            cell.setError((short) 4);
            return;
        }

        cell2.evaluate(ctx);
        // The field must be a number or text (a label). Only modes 1 and 2 may leave it empty.
        if (cell2.isError() || ((mode != 2 && mode != 1) || !cell2.isEmpty()) && !cell2.isNumber() && !cell2.isNumericIn(ctx)) {
            cell.setError((short) 3);
            return;
        }

        // An empty field becomes null, which makes the accumulator report the row count as both
        // countNumeric and countValues.
        if (cell2.isEmpty()) {
            cell2 = null;
        }

        ctx.statistics.setTargetRange(ctx.criteriaRange);
        ctx.statistics.setSourceRange(ctx.secondaryRange);
        // The column index is saved before the run and restored afterwards, also on failure,
        // because applyRows moves it through setLabelIndex.
        final int e = ctx.statistics.getColumnIndex();
        try {
            ctx.statistics.configure(ctx, cell, cell2);
            ctx.statistics.run();
            ctx.statistics.setLabelIndex(e);
        }
        catch (CellException ex) {
            cell.setError((short) 3);
            ctx.statistics.setLabelIndex(e);
            return;
        }

        // An error left by the run, such as an error cell in the column, ends here except for the
        // two count modes, which overwrite it with their count.
        if (cell.isError() && mode != 2 && mode != 1) {
            return;
        }

        switch (mode) {
            case 0:
                // Average: with alternate set, the sum over values divided by all non-empty
                // values; otherwise numbers only. For 2, 4 and TRUE that is 6 / 2 = 3, or 7 / 3
                // under alternate.
                if (ctx.statistics.countValues > 0.0) {
                    if (ctx.settings.alternate) {
                        cell.setNumber(ctx.statistics.sum / ctx.statistics.countValues);
                    } else if (ctx.statistics.countNumeric > 0.0) {
                        cell.setNumber(ctx.statistics.sumNumeric / ctx.statistics.countNumeric);
                    } else {
                        cell.setError((short) 2);
                    }
                } else {
                    cell.setError((short) 2);
                }
                break;
            case 2:
                cell.setNumber(ctx.statistics.countValues);
                break;
            case 1:
                cell.setNumber(ctx.statistics.countNumeric);
                break;
            case 3:
                // Get returns the first row's value only when exactly one row was supplied and it
                // is not empty; more values give error 6, anything else error 3.
                if (ctx.statistics.argumentCount == 1.0 && !ctx.statistics.values.isEmpty()) {
                    cell.assign(ctx.statistics.values);
                } else if (ctx.statistics.countValues > 1.0) {
                    cell.setError((short) 6);
                } else {
                    cell.setError((short) 3);
                }
                break;
            case 7:
                // Sample deviation over numbers only: for 2 and 4, (2·20 − 6²) / (2·1) = 2, so the
                // result is √2; mode 8 divides by 2·2 instead, giving 1.
                if (ctx.statistics.countAll > 1.0) {
                    cell.setNumber(
                            Math.sqrt((ctx.statistics.countAll * ctx.statistics.sumSquares - ctx.statistics.sumNumeric * ctx.statistics.sumNumeric)
                                    / (ctx.statistics.countAll * (ctx.statistics.countAll - 1.0))));
                } else {
                    cell.setError((short) 2);
                }
                break;
            case 8:
                if (ctx.statistics.countAll > 0.0) {
                    cell.setNumber(Math.sqrt((ctx.statistics.countAll * ctx.statistics.sumSquares - ctx.statistics.sumNumeric * ctx.statistics.sumNumeric)
                            / (ctx.statistics.countAll * ctx.statistics.countAll)));
                } else {
                    cell.setError((short) 2);
                }
                break;
            case 5:
                // Extremes and product fall back to 0 when no value was seen, instead of the
                // ±Double.MAX_VALUE and 1 starting values.
                cell.setNumber((ctx.statistics.countValues > 0.0) ? ctx.statistics.minValue : 0.0);
                break;
            case 4:
                cell.setNumber((ctx.statistics.countValues > 0.0) ? ctx.statistics.maxValue : 0.0);
                break;
            case 6:
                cell.setNumber((ctx.statistics.countValues > 0.0) ? ctx.statistics.product : 0.0);
                break;
            case 10:
                if (ctx.statistics.countAll > 1.0) {
                    cell.setNumber(
                            (ctx.statistics.countAll * ctx.statistics.sumSquares - ctx.statistics.sumNumeric * ctx.statistics.sumNumeric)
                                    / (ctx.statistics.countAll * (ctx.statistics.countAll - 1.0)));
                } else {
                    cell.setError((short) 2);
                }
                break;
            case 11:
                if (ctx.statistics.countAll > 0.0) {
                    cell.setNumber((ctx.statistics.countAll * ctx.statistics.sumSquares - ctx.statistics.sumNumeric * ctx.statistics.sumNumeric)
                            / (ctx.statistics.countAll * ctx.statistics.countAll));
                } else {
                    cell.setError((short) 2);
                }
                break;
            case 9:
                // Sum includes booleans as 1 or 0 only under alternate.
                cell.setNumber(ctx.settings.alternate ? ctx.statistics.sum : ctx.statistics.sumNumeric);
                break;
        }
    }
}
