/*
 * Holds one scene node's drawing attributes. apply pushes a shape format onto the canvas surface,
 * and unapply applies a fill format as a colour. setCell or configure must run before apply or
 * hasContent, because both read the stored cell.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.FillFormat;
import com.mirafen.border.ShapeFormat;

public class CellAttributes {

    private FillFormat style;
    private ShapeFormat cell;
    private boolean wrapText;
    private boolean shrinkToFit;
    private int formatIndex;

    public FillFormat getStyle() {
        return this.style;
    }

    public boolean hasContent() {
        return (this.cell.isWrapped()
                || this.cell.isItalic()
                || this.cell.isUnderline());
    }

    public void setCell(ShapeFormat cell) {
        this.configure(cell, false, false, cell.getStyleIndex());
    }

    public void configure(ShapeFormat cell, boolean wrapText, boolean shrinkToFit, int formatIndex) {
        this.cell = cell;
        this.wrapText = wrapText;
        this.shrinkToFit = shrinkToFit;
        this.formatIndex = formatIndex;
    }

    public void setStyle(FillFormat style) {
        this.style = style;
    }

    void apply(RenderContext ctx) {
        AbstractCanvas canvas = ctx.canvas();

        canvas.setSurface(this.cell);

        ShapeFormat surface = canvas.getSurface();
        surface.hasFlag(this.formatIndex);

        // The two flags only add extra calls on the surface, which is read back from the canvas
        // after setSurface.
        if (this.wrapText) {
            surface.reset();
        }

        if (this.shrinkToFit) {
            surface.clear2();
        }
    }

    void unapply(RenderContext ctx) {
        ctx.canvas().applyColor(this.style);
    }
}
