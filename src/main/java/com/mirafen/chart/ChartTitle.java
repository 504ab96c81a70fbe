package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * The title of a chart or an axis (c:title): its text, whether it overlays the plot, whether
 * the text is automatic or hidden, and its layout and font (this drawing object).
 */
public class ChartTitle extends DrawingObject {

    public Boolean overlay;
    public Boolean hideText;
    public boolean autoText;
    private final LabelText text;
    private boolean shown;

    ChartTitle(CellEnvironment environment) {
        super(environment);
        this.text = new LabelText(this);
    }

    protected ChartTitle(ChartTitle source, EvalContext context) {
        super(source, context);
        this.text = new LabelText(this);
    }

    @Override
    public Copyable createCopy(EvalContext context) {
        return new ChartTitle(this, context);
    }

    @Override
    public void copyBase(CellSink newValue, EvalContext context) {
        // The flags and the text are the title's own; layout and font are copied by the base.
        ChartTitle source = (ChartTitle) newValue;
        this.overlay = source.overlay;
        this.hideText = source.hideText;
        this.autoText = source.autoText;
        this.shown = source.shown;
        this.text.copyFrom(source.text, context);
        super.copyBase(newValue, context);
    }

    @Override
    DrawingObject getParent() {
        return slice.chartObject;
    }

    public CellTextSource getText(CellAnchor anchor) {
        shown = true;
        return text;
    }

    public CellLabelled resolve(CellAnchor anchor) {
        return text;
    }

    /**
     * Shown once it has text of its own or was asked for its text (read from c:title).
     */
    public boolean isShown() {
        return shown || !text.isBlank() || text.getFormulaText() != null;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }
}
