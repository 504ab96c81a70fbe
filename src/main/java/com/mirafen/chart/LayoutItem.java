package com.mirafen.chart;

import com.mirafen.border.Box;

/**
 * A chart element placed in the chart's layout: its box, in grid pixels, is where it was last
 * laid out.
 */
public abstract class LayoutItem extends Box {
}
