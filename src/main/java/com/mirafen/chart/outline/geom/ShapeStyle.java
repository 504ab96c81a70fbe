package com.mirafen.chart.outline.geom;

import com.mirafen.border.FillFormat;
import com.mirafen.chart.CellAlignment;

/**
 * How an outline shape is painted: the fill of its faces and the area format that may hide it.
 */
public class ShapeStyle {

    private FillFormat fill;
    private CellAlignment alignment;

    public void setFill(FillFormat fill) {
        this.fill = fill;
    }

    public FillFormat getFill() {
        return this.fill;
    }

    public void setAlignment(CellAlignment alignment) {
        this.alignment = alignment;
    }

    /**
     * False when the area format hides the shape.
     */
    public boolean isShown() {
        return this.alignment == null || !this.alignment.isHidden();
    }
}
