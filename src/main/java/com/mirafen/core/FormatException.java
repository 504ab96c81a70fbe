/*
 * An exception for format errors that forwards an error type to CellException; its no-argument
 * form uses FORMAT_ERROR, and FORMAT_LIMIT_ERROR is a second code for callers.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class FormatException extends CellException {

    public FormatException() {
        this( FORMAT_ERROR );
    }

    public FormatException( CellException.ErrorType errorNumber ) {
        super( errorNumber );
    }
    public static final CellException.ErrorCode FORMAT_ERROR = new CellException.ErrorCode( ErrorFactory.class, 0x40000000 | 0x0000, (short) 2 );
    public static final CellException.ErrorCode FORMAT_LIMIT_ERROR = new CellException.ErrorCode( ErrorFactory.class, 0x40000000 | 0x0001, (short) 25 );
}
