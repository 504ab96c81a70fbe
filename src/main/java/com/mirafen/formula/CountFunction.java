/*
 * Feeds the count inherited from Aggregate: a cell counts when isValidIn passes for the context, a
 * plain value only when it is a number.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

/**
 * Counts the arguments that hold numbers.
 **/
class CountFunction extends Aggregate
{
    @Override
    void accumulateCell(final EvalContext ctx, final Cell cell)
    {
        if (cell.isValidIn(ctx)) {
            ++count;
        }
    }

    @Override
    void accumulateValue(final CellContext cellContext, final CellValue cellValue)
    {
        if (cellValue.isNumber()) {
            ++count;
        }
    }
}
