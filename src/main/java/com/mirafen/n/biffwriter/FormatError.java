/*
 * Operation exception type whose LOCKED constant is an error code looked up through PivotMessages.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.sheet.OperationException;

public class FormatError extends OperationException {

    public final static CellException.ErrorCode LOCKED = new CellException.ErrorCode(PivotMessages.class, 1073741854);

}
