/*
 * Format exception for range problems, with two predefined error types that share the same short
 * code but differ in their number.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class RangeError extends FormatException {
	public RangeError(CellException.ErrorType type) {
		super(type);
	}

	public static final CellException.ErrorType OUT_OF_RANGE = new CellException.ErrorType(
			ErrorFactory.class, 0x40000000 + 41, (short) 31);
	
	public static final CellException.ErrorType INVALID_INDEX = new CellException.ErrorType(
			ErrorFactory.class, 0x40000000 + 9, (short) 31);

}
