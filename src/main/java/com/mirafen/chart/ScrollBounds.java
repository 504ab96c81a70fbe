package com.mirafen.chart;

import com.mirafen.border.Box;

/**
 * The scroll band of a view, in pixels: its height is kept out of the top inset while the
 * legend's pages scroll, and its width is the least width of a scrolled page.
 */
public class ScrollBounds extends Box {
}
