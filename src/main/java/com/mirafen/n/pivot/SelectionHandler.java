/*
 * Declares a callback that applies a SelectionState to a RowCopier.
 */
package com.mirafen.n.pivot;

import com.mirafen.CellException;

public interface SelectionHandler 
{
	public void apply(RowCopier model, SelectionState copyState) throws CellException;
}
