/*
 * Counts cells under several range/criteria pairs: the first range is walked against the first
 * criteria, and each match is confirmed by testing every further range at the same offset against
 * its criteria. An array criteria yields one count per element, collected in its grid and copied
 * into the first argument, which also holds a scalar result.
 */
package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;

public class CountIfsFunction extends BaseFunction
{
    byte variant;

    CountIfsFunction()
    {
        final CountIfsFunction function = new CountIfsFunction((byte) 0, "CountIFS", 1073742170, 2, 255);
        function.register();
        function.flags = 12320;
    }

    public CountIfsFunction(byte b, final String s, final int flags, final int n, final int n2)
    {
        super(s, true, 481, n, n2, (short) (-1));
        this.variant = b;
    }

    @Override
    public void evaluate(final EvalContext ctx, final int n)
    {
        final Cell nextArg = ctx.nextArg();
        final Cell next3 = nextArg;
        final Cell first = next3.next();
        final Cell next = first;
        final boolean array = next.isArray();
        // An array criteria at its origin gets its own working grid, refilled from gridBackup, so
        // element evaluation leaves the backup intact.
        if (array && next.isArrayOrigin()) {
            if ((next.gridBackup == next.grid) || (next.grid == null)) {
                next.grid = new CellGrid();
            }
            next.grid.copyFrom(next.gridBackup);
        }
        next.evaluate(ctx);

        // Continue only for an array, number, text or boolean criteria and a valid first range
        // that, with three or more arguments, also fits the row and column limits; otherwise error
        // 3 is set unless an error exists.
        if ((array || next.isNumber() || next.isText() || next.isBool()) && next3.isValid()
                && (n < 3 || (nextArg.isValid() && nextArg.getRow() + nextArg.getRowCount() <= 1073741824
                        && nextArg.getCol() + nextArg.getColCount() <= 32768))) {
            if (n < 3) {
                nextArg.copyFrom(next3);
            }
        } else {
            if (!next3.isError()) {
                next3.setError((short) 3);
            }
            return;
        }

        int n2 = 0;
        CellValue cell = nextArg;
        final CriteriaMatcher criteriaMatcher = new CriteriaMatcher(ctx.getWorkbook().getContext());
        // Without an array the nested loops run exactly once, writing into the first argument
        // itself.
        for (int k = 0; k < (array ? next.grid.getHeight() : 1); ++k) {
            for (int l = 0; l < (array ? next.grid.getWidth() : 1); ++l) {
                if (array) {
                    next.assign(cell = next.grid.getCell(k, l));
                } else {
                    cell = nextArg;
                }
                next.evaluate(ctx);
                // The result and the count start at 0, so an element whose criteria is not a number,
                // text or boolean yields 0.
                cell.setNumber(0.0);
                n2 = 0;
                if (!next.isNumber() && !next.isText() && !next.isBool()) {
                    continue;
                }
                ctx.cellWalker.start(next3.sheet, next3.getRow(), next3.getCol(), next3.getRowEnd(), next3.getColEnd());
                // The shared matcher holds the first criteria for the whole walk; the local
                // matcher takes each further criteria, so later pairs never replace the first.
                if (ctx.cellWalker.moveFirst()) {
                    ctx.criteriaMatcher.setCriteria(next);
                    walk:
                    do {
                        if (ctx.criteriaMatcher.matches(ctx.cellWalker.current, ctx.settings.alternate)) {
                            final int n5 = ctx.cellWalker.row - next3.getRow();
                            final int n6 = ctx.cellWalker.col - next3.getCol();
                            Cell criteria = first;
                            // every further range/criteria pair must match at the same offset
                            for (int n7 = n - 2; n7 > 1; n7 -= 2) {
                                // With n = 4 the loop checks pair 3/4 once; n = 6 checks 3/4 then
                                // 5/6, re-evaluating each criteria per match.
                                final Cell range = criteria.next();
                                criteria = range.next();
                                criteria.evaluate(ctx);
                                criteriaMatcher.setCriteria(criteria);
                                if (!criteriaMatcher.matches(range.sheet.getCell(range.getRow() + n5, range.getCol() + n6), ctx.settings.alternate)) {
                                    // Continuing the labelled do-while jumps to moveNext, so a
                                    // failed pair simply skips this cell.
                                    continue walk;
                                }
                            }

                            // A match only counts when the first range holds a stored cell at that
                            // offset.
                            if (nextArg.sheet.getCell(nextArg.getRow() + n5, nextArg.getCol() + n6) != null) {
                                ++n2;
                            }
                        }
                    } while (ctx.cellWalker.moveNext());
                }
                // Each element's count goes to its own result; a zero count keeps the 0 already set.
                if (n2 != 0) {
                    cell.number = n2;
                }
            }
        }

        if (array) {
            next3.setSize(next.grid.getHeight(), next.grid.getWidth());
            next3.grid.copyFrom(next.grid);
        }
    }
}
