/*
 * An accumulator styled by whether its owner's focused field points at it. When focused, applyTo
 * adds range style 23 with flags 9 after the base state is applied. markDirty forwards to the
 * owner's setDirty(true), and createCopy always throws.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class FocusedCell extends VarianceAccumulator
{
    FocusedCell(CellEnvironment cellEnvironment)
    {
        super(cellEnvironment);
    }

    @Override
    public Copyable createCopy(EvalContext context)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyBase(CellSink source, EvalContext context)
    {
        super.copyBase(source, context);
    }

    @Override
    void markDirty()
    {
        getOwner().setDirty(true);
    }

    @Override
    void applyTo(ChartModel chart)
    {
        super.applyTo(chart);
        if (isFocused())
        {
            chart.chartFormat.setRange(getFocusedStyle(), getFocusedFlags());
        }
    }

    /**
     * Outside applyTo these also give the unfocused values 1 and 0, which applyTo never applies
     * itself.
     */
    int getFocusedStyle()
    {
        return isFocused() ? 23 : 1;
    }

    int getFocusedFlags()
    {
        return isFocused() ? 9 : 0;
    }

    private boolean isFocused()
    {
        return this == getOwner().focused;
    }
}
