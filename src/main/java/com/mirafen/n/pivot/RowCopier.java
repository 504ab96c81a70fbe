package com.mirafen.n.pivot;

import com.mirafen.CellException;

/**
 * Copies the rows selected by an evaluation.
 */
public interface RowCopier
{
	/**
	 * Applies the given row ids.
	 * @param count The number of row ids to use.
	 * @param rid The ordered array of row ids.
	 */
	void applyRows(int count, int[] rid) throws CellException;
}
