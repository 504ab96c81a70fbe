/*
 * Exception type that carries a CellException.ErrorCode, plus shared code constants each created
 * against ErrorFactory.class; either constructor passes its code straight to CellException.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class CellErrorTypes extends CellException {

	public static final CellException.ErrorCode DEFAULT_ERROR = new CellException.ErrorCode (ErrorFactory.class, 1073741827);
	public static final CellException.ErrorCode INVALID_ARGUMENT = new CellException.ErrorCode (ErrorFactory.class, 1073741898, (short) 64);
	public static final CellException.ErrorCode OUT_OF_RANGE = new CellException.ErrorCode (ErrorFactory.class, 1073741904, (short) 70);
	public static final CellException.ErrorCode NOT_FOUND = new CellException.ErrorCode (ErrorFactory.class, 1073741863, (short) 29);
	public static final CellException.ErrorCode BAD_FORMAT = new CellException.ErrorCode (ErrorFactory.class, 1073741905, (short) 71);
	public static final CellException.ErrorCode UNSUPPORTED = new CellException.ErrorCode (ErrorFactory.class, 1073741937, (short) 71);


	/**
	 * Defaults to DEFAULT_ERROR, the only constant built without a short argument.
	 */
	public CellErrorTypes() {
		this(DEFAULT_ERROR);
	}

  public CellErrorTypes (final CellException.ErrorCode _code) {
    super (_code);
}


}
