/*
 * Event carrying only its source and no state of its own.
 */
package com.mirafen.ui;

import java.util.EventObject;

public class StateEvent extends EventObject
{
    public StateEvent(Object source)
    {
        super(source);
    }
}
