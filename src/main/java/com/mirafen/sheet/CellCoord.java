/*
 * Abstract coordinate that exposes only a column and a row, through two getters.
 */
package com.mirafen.sheet;

import com.mirafen.core.BaseComposite;

public abstract class CellCoord extends BaseComposite {

	public abstract int getColumn();

	public abstract int getRow();

}
