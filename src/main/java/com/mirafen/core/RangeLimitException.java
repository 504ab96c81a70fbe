package com.mirafen.core;

import com.mirafen.CellException;

/**
 * A range that would reach past the last row or column of the sheet.
 */
public class RangeLimitException extends FormatException {

    public RangeLimitException() {
        this(OUT_OF_BOUNDS);
    }

    public RangeLimitException(CellException.ErrorType type) {
        super(type);
    }

    public static final CellException.ErrorType OUT_OF_BOUNDS = new CellException.ErrorType(
            ErrorFactory.class, 0x40000000 + 41, (short) 31);
}
