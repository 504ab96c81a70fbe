/*
 * CellException for formula and selection failures. The no-arg constructor builds a generic error
 * from a short code and fixed text. The other constructor takes a ready ErrorInfo, such as one of
 * the four selection constants below.
 */
package com.mirafen.core;

import com.mirafen.CellException;
import com.mirafen.sheet.ErrorSource;

public class FormulaException extends CellException {
    public FormulaException() {
        super((short) 1, "General error.");
    }

    public FormulaException(CellException.ErrorInfo info) {
        super(info);
    }

    // Selection checks of sheet.Spreadsheet and sheet.ActionHelper; their texts are looked up
    // in ErrorSource by id.
    public static final CellException.ErrorInfo SELECTION_ERROR = new CellException.ErrorInfo(ErrorSource.class, 0x40000041);
    /**
     * The four selection ids are consecutive, running from 0x40000041 to 0x40000044.
     */
    public static final CellException.ErrorInfo TOO_MANY_CELLS = new CellException.ErrorInfo(ErrorSource.class, 0x40000042);
    public static final CellException.ErrorInfo TOO_MANY_RANGES = new CellException.ErrorInfo(ErrorSource.class, 0x40000043);
    public static final CellException.ErrorInfo NOT_SINGLE_CELL = new CellException.ErrorInfo(ErrorSource.class, 0x40000044);
}
