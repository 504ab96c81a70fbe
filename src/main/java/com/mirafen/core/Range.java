package com.mirafen.core;

/**
 * Owner that also exposes a listener set through getChangeListeners.
 */
public interface Range extends Owner
{
    AbstractListenerSet getChangeListeners();
}
