package com.mirafen.sheet;

/**
 * The cells a series of a pivot chart takes its values from.
 */
public interface SeriesSource {

	/** The source as seen from a copy of the workbook. */
	SeriesSource copyFor(CopyContext context);

	/** Drops what was cached from the cells, after they changed. */
	void invalidate();
}
