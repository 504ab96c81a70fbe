package com.mirafen.chart;

import com.mirafen.border.Box;

/**
 * The chart's layout and render surface.
 */
public class GridSheet extends Box {
}
