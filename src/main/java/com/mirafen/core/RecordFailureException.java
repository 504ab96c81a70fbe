/*
 * CellFailure subtype whose no-arg constructor delegates to the ErrorInfo constructor with INFO,
 * an entry tied to ErrorFactory.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class RecordFailureException extends CellFailure {

    public RecordFailureException(CellException.ErrorInfo info) {
        super(info);
    }

    public RecordFailureException() {
        this(INFO);
    }

    public final static CellException.ErrorInfo INFO = new CellException.ErrorInfo(ErrorFactory.class,
            1073741828,
            (short) 35);
}
