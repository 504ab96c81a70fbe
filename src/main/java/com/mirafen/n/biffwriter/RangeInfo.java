package com.mirafen.n.biffwriter;

import com.mirafen.core.CellValue;
import com.mirafen.core.TextBuffer;

/**
 * This interface defines methods that retrieve range information about a header cell of a table.
 */
public interface RangeInfo {
	/**
	 * Collects the range information for the cell at the given position.
	 * @param row
	 * @param column
	 */
	void setPosition(int row, int column);

	/**
	 * The base range reference for the selected cell. 
	 * @return
	 */
	TextBuffer getRange();
	
	/**
	 * The size of the range array.
	 * @return
	 */
	int size();
	
	/**
	 * Returns the range at the given index.
	 * @param nRID
	 * @return
	 */
	TextBuffer getRangeAt(int nRID);
	
	/**
	 * Returns the value at the given index, paired with getRangeAt(nRID).
	 */
	CellValue getStyleAt(int nRID);

	/**
	 * Returns the flag stored for the given index.
	 * @param nRID
	 * @return
	 */
	boolean isFlagAt(int nRID);
	
	/**
	 * This will return a flag specifying if any errors have occurred.
	 * @return
	 */
	boolean hasError();
}
