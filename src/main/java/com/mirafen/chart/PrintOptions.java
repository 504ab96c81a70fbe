package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.CellSink;
import com.mirafen.tool.PageLayout;

/**
 * Page layout with a scale mode for chart printing.
 */
public class PrintOptions extends PageLayout {

    public short scaleMode;

    public PrintOptions() {

    }

    protected PrintOptions(PrintOptions old, EvalContext clone) {
        super(old, clone);
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return new PrintOptions(this, context);
    }

    @Override
    public void copy(CellSink value, EvalContext context) {
        PrintOptions old = (PrintOptions) value;

        // scaleMode is copied before the base state.
        scaleMode = old.scaleMode;
        super.copy(value, context);
    }

    @Override
    public void applyDefaults(NumberFormatSpec format) {
        super.applyDefaults(format);
        // Defaults are landscape with mode 3, which PrintPageJob prints filling the whole area.
        landscape = true;
        scaleMode = 3;
    }

    @Override
    public void refresh() {
    }

}
