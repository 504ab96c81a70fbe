package com.mirafen.core;

/**
 * Unchecked failure of an operation on an object that no longer supports it, e.g. a pivot item
 * accessed after it was released.
 */
public class CellException2 extends RuntimeException {

    public CellException2() {
        super();
    }

    public CellException2(String message) {
        super(message);
    }
}
