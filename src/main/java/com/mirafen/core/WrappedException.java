/*
 * An exception that only forwards a given error code to CellException.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class WrappedException extends CellException {

    public WrappedException( CellException.ErrorCode errorNumber ) {
        super( errorNumber );
    }
}
