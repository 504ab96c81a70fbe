/*
 * Declares three sheet error codes and an error type that carries one of them, using NOT_FOUND
 * when built without arguments.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.CellFailure;

/**
 * Sheet error types.
 */
public class CellErrors extends CellFailure {
    public static final CellException.ErrorCode NOT_FOUND = new CellException.ErrorCode(ErrorSource.class, 0x40000019, (short) 42);
    /**
     * BAD_VALUE and BAD_RANGE share the short value 40 but differ in their int code.
     */
    public static final CellException.ErrorCode BAD_VALUE = new CellException.ErrorCode(ErrorSource.class, 0x40000022, (short) 40);
    public static final CellException.ErrorCode BAD_RANGE = new CellException.ErrorCode(ErrorSource.class, 0x40000020, (short) 40);

    /** Default constructor. */
    public CellErrors() {
        this(NOT_FOUND);
    }

    /** Constructor with specific error type. */
    public CellErrors(CellException.ErrorCode errorType) {
        super(errorType);
    }
}
