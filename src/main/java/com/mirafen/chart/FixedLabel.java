package com.mirafen.chart;

/**
 * A label whose text is given when it is made (for example an axis title text that comes from the
 * data sheet); written without override text.
 */
public class FixedLabel extends LabelText {

    public FixedLabel(DrawingObject owner, String text) {
        super(owner);
        super.setText(text);
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
