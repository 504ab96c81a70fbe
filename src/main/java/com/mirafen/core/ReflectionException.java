/*
 * InternalError that wraps a cause, keeping it both in a field and through initCause.
 */
package com.mirafen.core;

public class ReflectionException extends InternalError {
    private Throwable cause;

    public ReflectionException(Throwable cause) {
        this.cause = cause;
        initCause(cause);
    }


    public Throwable getCause() {
        return cause;
    }
}
