package com.mirafen.core;

import com.mirafen.CellException;

public class CalcException extends CellFailure {

	/**
	 * Initialize a new CalcException.
	 * @param type type of error.
	 */
	public CalcException(CellException.ErrorType type) {
		super(type);
	}


	/**
	 * Initialize a new CalcException with the default error type.
	 */
	public CalcException() {
		// Uses the shared default error type declared below.
		this(errorType);
	}


	public static final CellException.ErrorType errorType = new CellException.ErrorType(ErrorFactory.class, 1073741849, (short)1);
}
