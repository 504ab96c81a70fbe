package com.mirafen.core;

import com.mirafen.CellException;

/**
 * A formula text of a cell content that could not be parsed (or was null).
 */
public class CellFormulaException extends FormulaException {

    public CellFormulaException() {
        super();
    }

    public CellFormulaException(CellException.ErrorInfo info) {
        super(info);
    }
}
