/*
 * Holds a value and notifies registered listeners each time it is set, reusing one event object
 * for every notification.
 */
package com.mirafen.core;

import com.mirafen.CellException;

import java.util.EventListener;
import java.util.EventObject;

public class ObservableValue extends EventDispatcher {
    private final ValueListener.ValueEvent event;

    private Object value;

    public ObservableValue(Object source) {
        super();
        this.event = new ValueListener.ValueEvent(source) {
            @Override
            public void dispatchTo(ValueListener listener) {
                // The field is read at dispatch time rather than captured, so listeners see the
                // value just stored.
                listener.valueChanged(this, ObservableValue.this.value);
            }
        };
    }

    /**
     * Assumes the dispatcher passes only ValueListener targets and ValueEvent objects; anything
     * else throws ClassCastException.
     */
    @Override
    public void notifyListener(EventListener target, EventObject provider) {
        ((ValueListener.ValueEvent) provider).dispatchTo((ValueListener) target);
    }

    public void setValue(Object v) throws CellException {
        this.value = v;
        this.dispatch(this.event);
    }
}
