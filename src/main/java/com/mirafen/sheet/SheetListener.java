package com.mirafen.sheet;

/**
 * Told by a record writer when it has written the records of a data source (a pivot cache
 * source), so that the source's position in the stream can be remembered.
 */
public interface SheetListener {

	void sourceWritten(MergeContext writer, DataPoint source);
}
