/*
 * Counts non-empty arguments: each cell passed to accumulateCell counts without any check.
 */
package com.mirafen.formula;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;

public class CountAFunction extends Aggregate
{
    @Override
    void accumulateCell(final EvalContext evalContext, final Cell cell)
    {
        ++count;
    }

    @Override
    void accumulateValue(final CellContext cellContext, final CellValue cellValue)
    {
        // Empty values and zero-length text are skipped; any other value counts.
        if (!cellValue.isEmpty() && (!cellValue.isText() || cellValue.asText(cellContext).length() != 0)) {
            ++count;
        }
    }
}
