package com.mirafen.n.biffwriter;

import com.mirafen.CellException;

/**
 * Thrown when a pivot table cannot evaluate its source or its layout.
 */
public class EvaluationException extends CellException {

    public EvaluationException(String message) {
        super(message);
    }

    public EvaluationException(short code) {
        super(code);
    }
}
