/*
 * Keeps an identity-unique list of EventListener objects in a NodeArray: addListener skips a
 * listener already present, removeListener drops it by reference, and copyIterator walks a copy so
 * the list may change during the walk. clear empties the list, and clone always throws.
 */
package com.mirafen.core;

import java.util.EventListener;
import java.util.Iterator;

public abstract class EventListenerSet extends BaseComposite {

	private final NodeArray listeners = new NodeArray (EventListener.class);

	public void addListener (final EventListener listener) {

		if (! containsListener (listener)) {
			appendListener (listener);
		}
	}

	@Override
	public final CellSink clone (EvalContext ec) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		clearAll();
	}

	public void removeListener (final EventListener listener) {

		final int lpos = indexOfListener (listener);
		if (lpos != -1) {
			removeAt (lpos);
		}
	}

	protected boolean containsListener (final EventListener listener) {
		return indexOfListener (listener) != -1;
	}

	/**
	 * Scans from the end comparing references, not equals; a miss leaves the loop at -1.
	 */
	private int indexOfListener (final EventListener listener) {
		int lpos = size();
		while (--lpos >= 0 && listener != getListener (lpos)) {
		}
		return lpos;
	}

	protected int size() {
		return this.listeners.size();
	}

	protected EventListener getListener (final int lpos) {
		return (EventListener) this.listeners.get (lpos);
	}

	protected Iterator iterator() {
		return listeners.iterator();
	}

	protected Iterator copyIterator() {
		// The context is acquired only for making the copy and is released before the iterator
		// over that copy is returned.
		final EvalContext context = EvalContext.acquire();
		final Iterator iterator = ((NodeArray) listeners.copy(context)).iterator();
		context.release();
		return iterator;
	}

	protected void removeAt (final int lpos) {
		this.listeners.remove (lpos, 1);
	}

	/**
	 * Releases the storage left by listeners removed meanwhile.
	 */
	public void flush() {
		this.listeners.shrink();
	}

	protected void clearAll() {
		this.listeners.clear();
	}

	private void appendListener (final EventListener listener) {
		this.listeners.add (listener);
	}
}
