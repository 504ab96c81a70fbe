package com.mirafen.sheet;

/**
 * Told by a workbook writer about what it writes, such as the source range of a pivot cache.
 */
public interface SheetListener {

	/** The pivot cache source was written to the stream of the given writer. */
	void sourceWritten(MergeContext writer, DataPoint source);
}
