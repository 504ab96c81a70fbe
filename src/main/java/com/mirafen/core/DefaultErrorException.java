/*
 * CellException whose only constructor always attaches the shared INFO entry, which is tied to
 * ErrorFactory.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class DefaultErrorException extends CellException {
    public DefaultErrorException() {
        super(INFO);
    }

    public final static CellException.ErrorInfo INFO = new CellException.ErrorInfo(ErrorFactory.class,
            1073741826, (short) 16);
}
