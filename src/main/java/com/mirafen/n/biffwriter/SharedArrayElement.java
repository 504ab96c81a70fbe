package com.mirafen.n.biffwriter;

import com.mirafen.CellException;

/**
 * Thrown when a format record is given a selection that cannot be attached to it.
 */
public class SharedArrayElement extends CellException {

    public SharedArrayElement(String message) {
        super(message);
    }
}
