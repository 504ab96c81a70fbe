package com.mirafen.sheet.pivot;

/**
 * The pivot table a pivot chart takes its data from.
 */
public interface PivotSource {

	/** The name of the pivot table. */
	String getName();
}
