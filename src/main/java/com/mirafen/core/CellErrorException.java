/*
 * Exception in the CellException family with three predefined ErrorInfo entries tied to
 * ErrorFactory. The no-arg constructor uses FIRST_INFO.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class CellErrorException extends CellException {
    public CellErrorException() {
        // Delegates to the ErrorInfo constructor, so a bare instance always carries FIRST_INFO.
        this(FIRST_INFO);
    }

    public CellErrorException(CellException.ErrorInfo info) {
        super(info);
    }

    public CellErrorException(Throwable cause) {
        super(cause);
    }

    /**
     * Each entry pairs ErrorFactory with a numeric code and a short value.
     */
    public final static CellException.ErrorInfo FIRST_INFO = new CellException.ErrorInfo(ErrorFactory.class,
            1073741858, (short) 24);

    public final static CellException.ErrorInfo SECOND_INFO = new CellException.ErrorInfo(ErrorFactory.class,
            1073741856, (short) 22);

    public final static CellException.ErrorInfo THIRD_INFO = new CellException.ErrorInfo(ErrorFactory.class,
            1073741855, (short) 21);
}
