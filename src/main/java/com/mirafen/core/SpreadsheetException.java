/*
 * Declares a RangeError subclass built from a CellException.ErrorCode, with one shared
 * INVALID_ARGUMENT code.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class SpreadsheetException extends RangeError
{
    public static final CellException.ErrorCode INVALID_ARGUMENT;
    public SpreadsheetException(final CellException.ErrorCode errorCode) {
        super(errorCode);
    }
    static {
        INVALID_ARGUMENT = new CellException.ErrorCode(ErrorFactory.class, 1073741891, (short)57);
    }
}
