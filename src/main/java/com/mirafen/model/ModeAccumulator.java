package com.mirafen.model;

import com.mirafen.CellException;
import com.mirafen.core.CellFailure;

/**
 * Failure type that carries its own error code.
 */
public 
class ModeAccumulator extends CellFailure {

	/**
	 * A single error code shared by every failure of this type, keyed through ResourceKey.
	 */
	public static final CellException.ErrorCode ERROR = new CellException.ErrorCode(ResourceKey.class, 1073741838);
}
