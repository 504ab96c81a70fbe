package com.mirafen.chart;

import com.mirafen.border.TextStyle;

/**
 * A set of font changes recorded in a chart model: which properties changed (flags) and how to
 * apply them to a text style. ChartLineFormat is the model's record.
 */
public interface FormatRecord {

    int COLOR_FLAG = 1;

    boolean hasChanges();

    boolean isSet(int flag);

    void applyTo(TextStyle style);
}
