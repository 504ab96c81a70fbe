package com.mirafen.chart;

import java.util.ArrayList;

/**
 * Edit handle of a group of chart elements (the legend): besides the text format it sets the
 * group's placement mode and whether it is shown, and lists the group's children.
 */
public interface GroupHandle extends FormatHandle {

    void setMode(short mode);

    void setEnabled(boolean enabled);

    ArrayList copyChildren();
}
