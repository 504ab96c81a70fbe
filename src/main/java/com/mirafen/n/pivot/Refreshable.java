package com.mirafen.n.pivot;

import com.mirafen.CellException;

/**
 * Handle for refreshing the items of a filter.
 * An object implementing this interface is returned by
 * PivotTable.getRefreshHandle.
 * @see PivotTable#getRefreshHandle
 */
public interface Refreshable
{
	/**
	 * Returns the number of items to be refreshed.
	 * @return The number of items to be refreshed
	 */
	int getCount();

	/**
	 * Reloads all items.
	 */
	void refresh() throws CellException;
}
