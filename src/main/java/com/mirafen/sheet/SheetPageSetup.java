package com.mirafen.sheet;

import com.mirafen.chart.PrintOptions;
import com.mirafen.core.NumberFormatSpec;

import java.util.TreeSet;

/**
 * The page setup of a worksheet: the page layout (margins in inches, paper, scale, centring,
 * headings and grid lines) plus the header and footer texts, the page order, fit-to-page and the
 * manual page breaks (the rows and columns a new page starts at).
 */
public class SheetPageSetup extends PrintOptions {

	public String header = "";
	public String footer = "";
	/** Pages go left to right, then down (otherwise down, then across). */
	public boolean leftToRight;
	/** Scale to horizontalPages by verticalPages pages instead of scalePercent. */
	public boolean fitToPage;
	public final TreeSet<Integer> rowBreaks = new TreeSet<Integer>();
	public final TreeSet<Integer> colBreaks = new TreeSet<Integer>();

	public SheetPageSetup(NumberFormatSpec settings) {
		super.applyDefaults(settings);
		// a worksheet is printed portrait, scaled by percent, unless told otherwise
		landscape = false;
		scaleMode = 0;
	}

	/** The first break after the given row or column, or -1. */
	static int nextBreak(TreeSet<Integer> breaks, int after) {
		Integer next = breaks.higher(after);
		return next != null ? next : -1;
	}
}
