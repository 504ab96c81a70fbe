/*
 * Defines the exception for an unresolvable or misplaced reference, with four error codes. Each
 * code ORs bit 0x40000000 with a distinct low number from 1 to 4, and the no-argument constructor
 * falls back to INVALID.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;

/**
 * A reference that cannot be resolved or is not valid where it is used.
 */
public class RefException extends CellException {

	public static final CellException.ErrorCode INVALID = new CellException.ErrorCode(RefException.class, 0x40000000 | 0x0001, (short) 2);
	public static final CellException.ErrorCode INVALID_FORMULA = new CellException.ErrorCode(RefException.class, 0x40000000 | 0x0002, (short) 2);
	public static final CellException.ErrorCode INVALID_SOURCE = new CellException.ErrorCode(RefException.class, 0x40000000 | 0x0003, (short) 2);
	public static final CellException.ErrorCode MISSING = new CellException.ErrorCode(RefException.class, 0x40000000 | 0x0004, (short) 2);

	public RefException() {
		// Delegates so that a bare RefException still carries a code.
		this(INVALID);
	}

	public RefException(CellException.ErrorCode code) {
		super(code);
	}
}
