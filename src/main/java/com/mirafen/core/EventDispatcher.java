/*
 * Delivers one event to each listener in the inherited set by handing every listener to the
 * subclass's notifyListener.
 */
package com.mirafen.core;

import com.mirafen.CellException;

import java.util.EventListener;
import java.util.EventObject;
import java.util.Iterator;

public abstract class EventDispatcher extends EventListenerSet {

	public void dispatch(EventObject event) throws CellException {
		// The loop walks the iterator from copyIterator, and a CellException from any listener
		// stops it, so the listeners after that one are not notified.
		Iterator iter = copyIterator();

		while (iter.hasNext())
			notifyListener((EventListener) iter.next(), event);
	}

	protected abstract void notifyListener(EventListener listener,
			EventObject event) throws CellException;
	
	
}
