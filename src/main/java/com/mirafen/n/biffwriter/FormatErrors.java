/*
 * Reference exception built from an error code, with six shared codes whose messages are looked up
 * by number in PivotMessages.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.sheet.RefException;

public class FormatErrors extends RefException {

    /**
     * Passes the code unchanged to RefException; callers pass one of the constants below or
     * another ErrorCode.
     */
    public FormatErrors(CellException.ErrorCode code) {
        super(code);
    }

    public final static CellException.ErrorCode UNSUPPORTED_OPERATION = new CellException.ErrorCode(PivotMessages.class, 1073741850);

    public final static CellException.ErrorCode INVALID_ARGUMENT = new CellException.ErrorCode(PivotMessages.class, 1073741848);

    public final static CellException.ErrorCode INVALID_STATE = new CellException.ErrorCode(PivotMessages.class, 1073741849);

    public final static CellException.ErrorCode OUT_OF_RANGE = new CellException.ErrorCode(PivotMessages.class, 1073741853);

    public final static CellException.ErrorCode NOT_FOUND = new CellException.ErrorCode(PivotMessages.class, 1073741842);

    public final static CellException.ErrorCode DUPLICATE = new CellException.ErrorCode(PivotMessages.class, 1073741873);

}
