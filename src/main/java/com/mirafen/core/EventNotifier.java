package com.mirafen.core;

import java.util.EventListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;

/**
 * Delivers each event to every listener in iteration order; subclasses decide how each listener is
 * called.
 */
abstract public class EventNotifier extends EventListenerSet
{

    public EventNotifier()
    {
        super();
    }
    /**
     * Notify every registered listener of the event.
     * @param e
     */
    public void fireEvent(EventObject e) throws FormulaException
    {
        // A listener that throws stops delivery to the listeners after it.
        ArrayList snapshot = new ArrayList();
        for (Iterator i = iterator(); i.hasNext();)
        {
            snapshot.add(i.next());
        }
        for (Iterator i = snapshot.iterator(); i.hasNext();)
        {
            EventListener l = (EventListener) i.next();
            notifyListener(l, e);
        }
    }

    /**
     * Notify a single listener of the event.
     * @param l
     * @param e
     */
    abstract protected void notifyListener(EventListener l, EventObject e) throws FormulaException;


}
