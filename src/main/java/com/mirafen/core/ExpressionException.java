package com.mirafen.core;

/**
 * A formula text of a chart cell that could not be parsed.
 */
public class ExpressionException extends CellFormulaException {

    public ExpressionException() {
        super();
    }
}
