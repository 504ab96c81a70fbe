/*
 * Provides int storage for CountedIntList. values holds the elements, ordered by numeric
 * comparison, and one reusable KeyProbe turns an int key into the comparator that findIndex
 * drives. addUnique searches first when the list is indexed, then lets add decide whether to bump
 * a count or open a slot, and writes the value only into a new slot.
 */
package com.mirafen.r.arrays;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

public class SortableIntList extends CountedIntList {

	private class KeyProbe implements IndexComparator {

		private int key;

		private void setKey(int key) {
			this.key = key;
		}

		@Override
		public int compareAt(int index) {
			return compareInts(key, values[index]);
		}

		private KeyProbe(int key) {
			this.key = key;
		}
	}

	/**
	 * It has no initializer, so the copy stored while the parent constructor calls copy is kept.
	 */
	private int values[];
	/**
	 * Shared by every keyFor call, so each call retargets the same probe and an earlier probe
	 * loses its key.
	 */
	private KeyProbe keyCache;

	public SortableIntList(SortableIntList other, EvalContext context) {
		super(other, context);
	}

	public SortableIntList() {
		super();
	}

	public SortableIntList(int array[], boolean sorted, boolean allowDups, boolean counted) {
		super(array, sorted, allowDups, counted);
	}

	@Override
	protected void setValues(Object array) {
		int intArray[] = (int[])array;
		setSize(intArray.length);
		System.arraycopy(intArray, 0, values, 0, intArray.length);
	}
	
	@Override
	protected Object getValues() {
		return values;
	}

	@Override
	protected void resize(int newSize) {
		values = IntArrays.resize(values, newSize);
	}

	public int get(int index) {
		return values[index];
	}

	public int addUnique(int value) {
		int key = isIndexed() ? search(value) : -1;
		int index = add(key);
		// When add returns the search hit, that slot already holds the value: either only its
		// count grew, or the sorted shift left a copy of the equal value there. A miss returns a
		// fresh slot that must be written.
		if (index != key) {
			setAt(index, value, false);
		}
		return index;
	}

	public int[] toArray() {
		// Trims capacity to size and returns the backing array itself.
		shrink();
		return values;
	}

	private void setAt(int index, int value, boolean grow) {
		if (grow) {
			ensureSize(index + 1);
		}
		values[index] = value;
	}

	public void set(int index, int value) {
		setAt(index, value, true);
	}

	public final int search(int key) {
		return search(key, 0, size() - 1);
	}

	public final int search(int key, int fromIndex, int toIndex) {
		return findIndex(keyFor(key), fromIndex, toIndex);
	}

	@Override
	public int compareElements(int i, int j) {
		return compareInts(values[i], values[j]);
	}

	@Override
	public int compareWith(int index, CellSink object) {
		SortableIntList other = (SortableIntList)object;
		return compareInts(values[index], other.values[index]);
	}

	@Override
	public void clearAt(int index) {
		values[index] = -1;
	}

	@Override
	public int capacity() {
		return values.length;
	}

	@Override
	protected void swapElements(int first, int second) {
		IntArrays.swap(values, first, second);
	}

	@Override
	protected void sortValues() {
		java.util.Arrays.sort(values, 0, size());
	}

	@Override
	protected int growthLimit() {
		return 16384;
	}

	@Override
	public void copy(CellSink object, EvalContext context) {
		SortableIntList other = (SortableIntList)object;
		values = IntArrays.copyArray(other.values);
		super.copy(object, context);
	}

	@Override
	public Copyable newInstance(EvalContext context) {
		return new SortableIntList(this, context);
	}

	private static int compareInts(int lhs, int rhs) {
		return (lhs < rhs) ? -1 : ((lhs == rhs) ? 0 : 1);
	}

	private IndexComparator keyFor(int key) {
		if (keyCache == null) {
			keyCache = new KeyProbe(key);
		} else {
			keyCache.setKey(key);
		}
		return keyCache;
	}

	@Override
	protected IndexComparator keyAt(int index) {
		return keyFor(values[index]);
	}
}
