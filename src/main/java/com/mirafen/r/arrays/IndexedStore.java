/*
 * Declares the storage and per-index comparison operations that CountedIntList builds on, leaving
 * the element array and its type to subclasses; IndexComparator compares one fixed key with the
 * element at an index.
 */
package com.mirafen.r.arrays;

import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.EvalContext;

public abstract class IndexedStore extends Composite {

	public IndexedStore(IndexedStore object, EvalContext context) {
		super(object, context);
	}

	public IndexedStore() {
	}

	protected abstract Object getValues();

	protected abstract void setValues(Object array);

	protected abstract void resize(int newSize);

	public abstract int compareWith(int index, CellSink sink);

	public abstract int capacity();

	public abstract int compareElements(int i, int j);

	protected abstract void swapElements(int i, int j);

	public abstract void clearAt(int at);

	protected abstract IndexComparator keyAt(int index);

	protected abstract boolean isIndexed();

	public interface IndexComparator {

		/**
		 * Negative means the key sorts before that element, positive after.
		 */
		public int compareAt(int index);
	}

}
