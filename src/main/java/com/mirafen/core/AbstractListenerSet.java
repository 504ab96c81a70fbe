package com.mirafen.core;

import com.mirafen.CellException;

import java.util.EventListener;
import java.util.EventObject;

/**
 * Ordered set of listener registrations. Subclasses decide in dispatch how one event reaches one
 * listener.
 */
public abstract class AbstractListenerSet extends Composite
{

	// Class declarations
	private class ListenerStore extends NodeArray {

		// Method declarations
		ListenerRegistration registrationAt(int i)
		{
			return items[i];
		}

		@Override
		protected void setItems(Object[] arr)
		{
			super.setItems(arr);
			// Keeps a typed view of the backing array so registrationAt can index without casts. It is
			// refreshed every time the store installs a new array.
			items = (ListenerRegistration[]) arr;
		}

		public boolean containsItem(ListenerRegistration value)
		{
			return super.contains(value);
		}

		// Instance variables
		ListenerRegistration[] items;

		// Method declarations
		ListenerStore()
		{
			super(ListenerRegistration.class);
		}
	}


	// Instance variables
	private final Class listenerType;
	private final ListenerStore listeners = new ListenerStore();

	// Method declarations
	public AbstractListenerSet(Class type)
	{
		this.listenerType = type;
	}

	/**
	 * A fresh instance cannot be made; copy into an existing set instead.
	 */
	public final Copyable newInstance(EvalContext maps)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(CellSink in, EvalContext maps)
	{
		super.copy(in, maps);
		// Registrations are carried over only when the merge context asks for listeners. Otherwise
		// only the base state is copied.
		if (maps.includesListeners()) {
			final AbstractListenerSet that_ = (AbstractListenerSet) in;

			listeners.copyFrom(that_.listeners, maps);
		}
	}

	/** Only adds listener if it is a new one. */
	public final void addListener(ListenerRegistration registration)
	{
		if (!containsListener(registration)) {
			listeners.add((Object) registration);
		}
	}

	public void clear()
	{
		listeners.clear();
	}

	public final void removeListener(ListenerRegistration registration)
	{
		final int index = listeners.indexOf(registration);
		if (index != -1) {
			// Removes a single entry; an unknown registration is ignored.
			listeners.removeRange(index, 1);
		}
	}

	public final boolean containsListener(ListenerRegistration registration)
	{
		return listeners.containsItem(registration);
	}

	public final int size()
	{
		return listeners.size();
	}

	public void fireEvent(EventObject event) throws CellException
	{
		// Size is re-read on each pass, so listeners added during dispatch are also called. A
		// CellException from dispatch skips the remaining listeners.
		for (int i = 0; i < listeners.size(); i++) {
			final ListenerRegistration registration = listeners.registrationAt(i);
			final EventListener listener = registration.getListener();
			dispatch(listener, event);
		}
	}

	protected abstract void dispatch(EventListener listener, EventObject event) throws CellException;
}
