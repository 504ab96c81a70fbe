package com.mirafen.chart;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * The legend of a chart (c:legend): whether it is shown, its position and entries (LegendText),
 * whether it overlays the plot, and its layout and text format (this drawing object).
 */
public class Legend extends DrawingObject {

    public Boolean overlay;
    private LegendText text;

    Legend(CellEnvironment environment) {
        super(environment);
        this.text = new LegendText(this);
    }

    protected Legend(Legend source, EvalContext context) {
        super(source, context);
        this.text = new LegendText(this);
    }

    @Override
    public Copyable createCopy(EvalContext context) {
        return new Legend(this, context);
    }

    @Override
    public void copyBase(CellSink newValue, EvalContext context) {
        // The overlay flag and the text (position, entries) are the legend's own; layout and font
        // are copied by the base.
        Legend source = (Legend) newValue;
        this.overlay = source.overlay;
        this.text.copyFrom(source.text, context);
        super.copyBase(newValue, context);
    }

    @Override
    DrawingObject getParent() {
        return slice.chartObject;
    }

    public LegendText getText(CellAnchor anchor) {
        return text;
    }

    public LegendText resolve(CellAnchor anchor) {
        return text;
    }

    public boolean isShown() {
        return text.isVisible() && isVisible();
    }

    /** 0 bottom, 1 top right, 2 top, 3 right, 4 left, as set on the legend text. */
    @Override
    public short getPosition() {
        return text.getPosition();
    }

    @Override
    public void setPosition(short position) {
        text.setPosition(position);
        invalidate();
    }
}
