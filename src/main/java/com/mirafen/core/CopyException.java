/*
 * An exception type whose constructors pass an error code, a cause, or both straight to
 * CellException; without arguments it uses DEFAULT_ERROR.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class CopyException extends CellException {

    public CopyException() {
        // Static fields are set when the class loads, so DEFAULT_ERROR is ready here.
        this( DEFAULT_ERROR );
    }

    public CopyException( CellException.ErrorCode errorNumber ) {
        super( errorNumber );
    }

    public CopyException( CellException.ErrorCode errorNumber, Throwable throwable ) {
        super( errorNumber, throwable );
    }

    public CopyException( Throwable throwable ) {
        super( throwable );
    }
    public static final CellException.ErrorCode CONNECTION_ERROR = new CellException.ErrorCode( ErrorFactory.class, 0x40000000 | 0x0005, (short) 12 );
    public static final CellException.ErrorCode DEFAULT_ERROR = new CellException.ErrorCode( ErrorFactory.class, 0x40000000 | 0x0005, (short) 12 );
}
