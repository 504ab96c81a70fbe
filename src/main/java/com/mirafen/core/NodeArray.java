/*
 * Array of Copyable elements whose copying is delegated to an ArrayCopyHandler adaptor. newCopy
 * builds an empty twin with newInstance, then copyFrom resizes it through the adaptor, copies the
 * elements and disposes of the ones it held before; shrinkAt and shrinkAll shrink elements and
 * null out those left empty.
 */
package com.mirafen.core;

public class NodeArray extends ValueArray {

	public interface ArrayCopyHandler extends DisposeFilter {
		void copyElements (Object src [], Object dest[], int count, ObjectStore source, int size, EvalContext ci);
	}

	/**
	 * Refuses copying; copy-capable handlers must override copyElements.
	 */
	public static abstract class ArrayCopyAdapter extends DefaultDisposeFilter implements ArrayCopyHandler {

		@Override
		public void  copyElements ( Object src [], Object dest[], int count, ObjectStore source, int size, EvalContext ci) {
			throw new UnsupportedOperationException();

		}

	}

	protected NodeArray (final NodeArray na, final EvalContext ci) {
		super (na, ci);
	}

	public NodeArray (final Class t) {
		super (t);
	}

	public NodeArray (final Class t, final int initialCapacity) {
		super (t, initialCapacity);
	}

	public NodeArray (final Class t, final int initialCapacity,final boolean exact) {
		super (t, initialCapacity, exact);
	}


	public NodeArray (final Class t, final ArrayCopyHandler adaptor) {
		super (t, adaptor);
	}

	public NodeArray (final Class t, final int initialCapacity, final ArrayCopyHandler adaptor) {
		super(t, initialCapacity, adaptor);
	}



	@Override
	public Copyable newInstance (EvalContext ci) {
		// The new array keeps the element type and copy handler, not the capacity.
		final Object adaptor = getAdaptor();
		return adaptor instanceof ArrayCopyHandler ? new NodeArray (this.getElementType(), (ArrayCopyHandler) adaptor) : new NodeArray (this.getElementType());
	}

	@Override
	public final Copyable newCopy (EvalContext ci) {

		final NodeArray nodes = (NodeArray) newInstance(ci);
		nodes.copyFrom(this, ci);
		return nodes;
	}

	@Override
	public void copyFrom (final CellSink v, final EvalContext ci) {

		// Snapshot of the old elements for disposeUnused; under a shared context nothing is
		// disposed.
		final Copyable disposed[] = ci != null && ci.isShared() ? new Copyable[0] : (Copyable[]) elements.clone();

		final NodeArray nSrc = (NodeArray) v;

		setSize (getAdaptor().resize (nSrc.size(), size(), ci), false);

		// Copying is skipped for an empty result or, under a shared context, unless
		// shouldCopyElements agrees; the adaptor must then be an ArrayCopyHandler or the cast
		// fails.
		if (size() != 0 && (ci == null || ! ci.isShared() || shouldCopyElements (ci))) {
			((ArrayCopyHandler) getAdaptor()).copyElements (nSrc.elements, elements, Math.min (size(), nSrc.size()), nSrc, size(), ci);
		}

		disposeUnused (disposed);
	}

	/**
	 * Hook for shared contexts; the default always copies.
	 */
	protected boolean shouldCopyElements (EvalContext ci) {
		return true;

	}

	public void shrinkAt (final int pos) {

		final Copyable c = (Copyable) elements[pos];
		if (c != null) {
			c.shrink();
			if (c.isEmpty()) {
				elements[pos] = null;
			}
		}
	}

	/**
	 * Walks from the last element down, nulling empty ones, then shrinks the array storage.
	 */
	public void shrinkAll() {
		final Copyable[] ts = (Copyable[]) elements;
		final int qsize = size();

		for (int i = qsize; --i >= 0;) {
			final Copyable c = ts[i];
			if (c != null) {
				c.shrink();
				if (c.isEmpty()) {
					ts[i] = null;
				}
			}
		}
		// shrink the array itself as well
		shrink();
	}
}
