/*
 * Listener contract for value changes: each event delivers itself to a listener through
 * dispatchTo, so generic dispatch code needs no knowledge of event types.
 */
package com.mirafen.core;

import java.util.EventListener;
import java.util.EventObject;

public abstract interface ValueListener extends EventListener {
    public abstract void valueChanged(ValueEvent eventObject, Object value);

    public abstract class ValueEvent extends EventObject {
        public abstract void dispatchTo(ValueListener listener);

        public ValueEvent(Object source) {
            super(source);
        }
    }
}
