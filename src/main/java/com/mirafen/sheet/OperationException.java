package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * An operation that is not allowed in the sheet's present state (locked cells, a protected sheet).
 */
public class OperationException extends CellException {

	public OperationException() {
		super((short) 2);
	}

	public OperationException(CellException.ErrorType code) {
		super(code);
	}
}
