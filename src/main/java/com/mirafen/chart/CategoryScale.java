package com.mirafen.chart;

/**
 * Category axis scale: label offset and the label/tick-mark skip intervals. A label offset of
 * -1 means unset; skips are at least 1.
 */
public class CategoryScale extends AxisUnits {

    private int labelOffset = -1;
    private int tickLabelSkip = 1;
    private int tickMarkSkip = 1;

    public int getLabelOffset() {
        return labelOffset;
    }

    public void setLabelOffset(int offset) {
        this.labelOffset = offset;
    }

    public int getTickLabelSkip() {
        return tickLabelSkip;
    }

    public void setTickLabelSkip(int skip) {
        this.tickLabelSkip = Math.max(1, skip);
    }

    public int getTickMarkSkip() {
        return tickMarkSkip;
    }

    public void setTickMarkSkip(int skip) {
        this.tickMarkSkip = Math.max(1, skip);
    }
}
