package com.mirafen.chart;

/**
 * The anchor a text style is wrapped for when its text settings are read (for example by the
 * text body writer); null means the style itself.
 */
public abstract class TextContext extends CellAnchor {

    protected TextContext(CellAnchor anchor) {
        super(anchor);
    }
}
