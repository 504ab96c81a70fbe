/*
 * Gathers fill settings through setters that may be called in any order and turns them into an
 * immutable FillInfo when build is called. Unset fields keep a solid fill with a white foreground
 * and a black background. Null gradient ends fall back to top-to-bottom through FillConverter.
 */
package com.mirafen.drawing;

import java.awt.Color;

/**
 * Collects the settings of a fill and builds the FillInfo for them.
 */
public class FillBuilder {
    private FillType fillType = FillType.Solid;
    private FillSource source;
    private Color foreground = Color.WHITE;
    private Color background = Color.BLACK;
    private GradientSpec.Start startSpec;
    private GradientSpec.End endSpec;
    /**
     * Any int is accepted here, because build wraps it into the variants 0 to 3 (for example, 5
     * becomes 1 and -1 becomes 3).
     */
    private int index;

    public void setFillType(FillType fillType) {
        this.fillType = fillType;
    }

    public void setSource(FillSource source) {
        this.source = source;
    }

    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    public void setBackground(Color background) {
        this.background = background;
    }

    public void setStartSpec(GradientSpec.Start startSpec) {
        this.startSpec = startSpec;
    }

    public void setEndSpec(GradientSpec.End endSpec) {
        this.endSpec = endSpec;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * A missing source means two colours; missing ends and the index go through FillConverter.
     */
    public FillInfo build() {
        return new FillInfo(fillType, source == null ? FillSource.TwoColors : source, foreground, background,
                FillConverter.convertStart(startSpec), FillConverter.convertEnd(endSpec),
                FillConverter.convertIndex(index));
    }
}
