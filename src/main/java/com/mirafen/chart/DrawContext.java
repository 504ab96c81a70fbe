package com.mirafen.chart;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.CellFormat2;
import com.mirafen.core.TextBuffer;

/**
 * The text state an axis band draws its labels with: the label format, either shared with the
 * axis or a private copy, and the alignment flags chosen for the label rotation.
 */
public class DrawContext {

    private CellFormat2 format;
    private final CellFormat2 copy = new CellFormat2();
    private long alignment;
    private boolean rotationKnown = true;

    public CellFormat2 getFormat() {
        return this.format;
    }

    /**
     * Uses format itself; changes made through getFormat reach the owner of format.
     */
    public void setFormat(CellFormat2 format) {
        this.format = format;
    }

    /**
     * Uses a private copy of format and returns it, so that it can be changed without touching
     * the original.
     */
    public CellFormat2 copyFormat(CellFormat2 format) {
        this.copy.copy(format, null);
        this.format = this.copy;
        return this.copy;
    }

    /**
     * Sets the text alignment flags of the labels; rotationKnown is false when the format's
     * rotation code is none of the known ones and the flags are a fallback.
     */
    public void apply(long alignment, boolean rotationKnown) {
        this.alignment = alignment;
        this.rotationKnown = rotationKnown;
    }

    /**
     * The alignment flags the labels are drawn with.
     */
    public long getState() {
        return this.alignment;
    }

    /**
     * Measures text into the item's size: its width and one line's height. An item without text
     * has no size.
     */
    public void drawItemText(AbstractCanvas canvas, BandItem item, TextBuffer text) {
        if (text == null) {
            item.width = 0;
            item.height = 0;
            return;
        }
        item.width = canvas.measureText(text);
        item.height = canvas.getLineHeight();
    }
}
