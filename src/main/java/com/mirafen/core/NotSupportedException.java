package com.mirafen.core;

/**
 * Unchecked: thrown by default implementations of operations that only some subclasses support.
 */
public class NotSupportedException extends UnsupportedOperationException {

    public NotSupportedException() {
        super();
    }

    public NotSupportedException(String message) {
        super(message);
    }
}
