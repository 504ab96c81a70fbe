package com.mirafen.core;

import java.util.EventListener;

/**
 * A listener notified of changes.
 */
public interface ChangeListener2 extends EventListener {

    /**
     * Carries no event data; listeners learn only that something changed.
     */
    public void onChanged();
}
