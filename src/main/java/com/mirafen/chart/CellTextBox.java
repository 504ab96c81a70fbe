package com.mirafen.chart;

/**
 * The text of a text box drawn on a chart; its paragraphs take default run properties, but not
 * those of the paragraphs' own runs.
 */
public class CellTextBox extends LabelText {

    private boolean wrapped = true;

    public CellTextBox(DrawingObject owner) {
        super(owner);
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }
}
