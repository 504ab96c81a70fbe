package com.mirafen.sheet;

/**
 * A data source that is a range of cells of the workbook.
 */
public interface DataPoint extends DataSource {

	/** The cells of the source. */
	CellRange getRange();
}
