package com.mirafen.chart;

import com.mirafen.border.Box;

/**
 * The band at the top of the chart that holds the title, in the sheet's pixels. Elements placed
 * below the title start at its bottom; while it has no area it is not shown.
 */
public class SheetHeader extends Box {

    public boolean isShown() {
        return !isEmpty();
    }
}
