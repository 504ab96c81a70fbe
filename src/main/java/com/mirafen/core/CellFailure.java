/*
 * Exception for cell failures; the no-argument constructor reports BASE_ERROR, and the other
 * constructor takes any error type.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class CellFailure extends CellException {
	public CellFailure(CellException.ErrorType type) {
		super(type);
	}

	public CellFailure() {
		this(BASE_ERROR);
	}

	public final static CellException.ErrorType BASE_ERROR 
			= new CellException.ErrorType(ErrorFactory.class,0x40000000+6,(short)1);
}
