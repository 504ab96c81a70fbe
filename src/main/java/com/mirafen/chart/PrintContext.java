package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.tool.EditorView;
import com.mirafen.tool.PrintableHost;
import com.mirafen.tool.ViewContext;

/**
 * The print host of a chart. While a page is being printed, canvas is the printer canvas; the
 * chart takes its bounds from it once (isPending) and then clears the pending state.
 */
public class PrintContext extends PrintableHost {

    public AbstractCanvas canvas;

    private boolean pending;

    public PrintContext(EditorView editor, ViewContext context) {
        super(editor, context);
    }

    protected PrintContext(PrintContext other, EvalContext context) {
        super(other, context);
    }

    @Override
    protected Copyable createCopy(EvalContext context) {
        return new PrintContext(this, context);
    }

    /**
     * Hands the printer canvas to the next render of the chart.
     */
    public void setPending(AbstractCanvas canvas) {
        this.canvas = canvas;
        this.pending = canvas != null;
    }

    public boolean isPending() {
        return this.pending;
    }

    public void clearPending() {
        this.pending = false;
    }
}
