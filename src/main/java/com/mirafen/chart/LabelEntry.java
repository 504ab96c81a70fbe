package com.mirafen.chart;

/**
 * A label listed in the chart's layout state: the data labels it stands for.
 */
public class LabelEntry {

    private final DataLabel element;

    public LabelEntry(DataLabel element) {
        this.element = element;
    }

    public DataLabel getElement() {
        return element;
    }
}
