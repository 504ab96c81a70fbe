package com.mirafen.core;

import com.mirafen.CellException;

public class FormulaException extends CellException {
    public FormulaException() {
        // Built from a short code and a fixed message instead of an ErrorInfo.
        super((short) 1, "General error.");
    }

    public FormulaException(CellException.ErrorInfo info) {
        super(info);
    }
}
