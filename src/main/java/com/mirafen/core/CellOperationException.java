/*
 * Exception for failed cell operations. The no-argument constructor falls back to a shared error
 * code that the static initializer builds once.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public class CellOperationException extends CellException {
    public static final CellException.ErrorCode defaultCode;

    public CellOperationException() {
        this(CellOperationException.defaultCode);
    }

    public CellOperationException(CellException.ErrorCode code) {
        super(code);
    }

    static {
        defaultCode = new CellException.ErrorCode(RecordType.class, 1073741857, (short) 23);
    }
}
