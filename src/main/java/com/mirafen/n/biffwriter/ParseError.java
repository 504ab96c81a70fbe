/*
 * CellFailure subtype whose no-argument constructor falls back to the inherited BASE_ERROR type,
 * and which publishes a PARSE_FAILED code read from PivotMessages.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.core.CellFailure;

public class ParseError extends CellFailure {

    public ParseError() {
        this(BASE_ERROR);
    }

    public ParseError(CellException.ErrorType code) {
        super(code);
    }

    public final static CellException.ErrorCode PARSE_FAILED = new CellException.ErrorCode(PivotMessages.class, 1073741866);

}
