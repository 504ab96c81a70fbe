package com.mirafen.core;

/**
 * Owner that also exposes a listener set through getValue2.
 */
public interface Range extends Owner
{
    AbstractListenerSet getValue2();
}
