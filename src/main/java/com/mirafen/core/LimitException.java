/*
 * A FormatException subtype, so handlers that catch FormatException also catch it; its no-argument
 * constructor uses LIMIT_ERROR.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class LimitException extends FormatException {

    public LimitException() {
        this( LIMIT_ERROR );
    }

    public LimitException( CellException.ErrorCode errorNumber ) {
        super( errorNumber );
    }
    public static final CellException.ErrorCode LIMIT_ERROR = new CellException.ErrorCode( ErrorFactory.class, 0x40000000 | 0x0058, (short) 78 );
}
