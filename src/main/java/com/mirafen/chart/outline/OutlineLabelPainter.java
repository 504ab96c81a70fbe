package com.mirafen.chart.outline;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.chart.BandPainter;

/**
 * Paints the line of a 3-D axis: the axis' bounds hold its projected segment, drawn as any band's
 * line. Its title sits past the axis' labels and tick gap.
 */
class OutlineLabelPainter extends BandPainter {

    private final AbstractLabel label;

    OutlineLabelPainter(AbstractLabel label) {
        super(label);
        this.label = label;
    }

    @Override
    public int measureOffset(AbstractCanvas canvas) {
        return this.label.computeInset(canvas);
    }
}
