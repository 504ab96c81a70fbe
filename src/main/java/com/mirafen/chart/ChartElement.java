package com.mirafen.chart;

import com.mirafen.border.CellFormat2;

/**
 * A text element of a chart: its text can be replaced or reset to the automatic text, and it has
 * a layout style (alignment, orientation).
 */
public interface ChartElement {

    void reset();

    void setText(String text);

    CellFormat2 getStyle();
}
