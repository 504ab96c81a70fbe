package com.mirafen.core;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Growable array of objects of one element type. The backing array has that runtime type
 * (elements of a store of Element2 is an Element2[]), so subclasses may cast it. How elements
 * are copied from another store is decided by the store's filter: by default the array strategy
 * of the element type (SharedArrayElement, Element2, Resettable, Copyable, Owner, CellSink), and
 * a shallow copy for other types.
 */
public class ObjectStore implements SharedObjectOps {

	/**
	 * Copy behaviour of a store: the size a copy takes and how the elements are carried over.
	 */
	public static interface ObjectFilter {
		/**
		 * The size the store takes when copying a source of newSize elements into oldSize ones.
		 */
		int resize(int newSize, int oldSize, EvalContext context);

		/**
		 * Fills the first count slots of dst from src. source is the store src belongs to.
		 */
		void copyElements(Object[] src, Object[] dst, int count, ObjectStore source, int start,
				EvalContext context);

		/**
		 * The filter a new store takes: a fresh instance for filters that keep per-store state,
		 * the filter itself otherwise.
		 */
		ObjectFilter createFilter();
	}

	/**
	 * Base of the copy strategies: a copy takes the source's size, and the strategy is shared.
	 */
	public static abstract class CopyStrategy implements ObjectFilter {
		public int resize(int newSize, int oldSize, EvalContext context) {
			return newSize;
		}

		public ObjectFilter createFilter() {
			return this;
		}

		public abstract void copyElements(Object[] src, Object[] dst, int count, ObjectStore source,
				int start, EvalContext context);
	}

	/**
	 * Copies the references themselves; for element types that are not copied deeply.
	 */
	static final class ShallowStrategy extends ValueArray.DefaultDisposeFilter {
		public void copyElements(Object[] src, Object[] dst, int count, ObjectStore source, int start,
				EvalContext context) {
			System.arraycopy(src, 0, dst, 0, count);
		}
	}

	private static final ShallowStrategy shallowStrategy = new ShallowStrategy();

	private static final int DEFAULT_CAPACITY = 4;

	/**
	 * The elements; slots from size on are null.
	 */
	protected Object[] elements;

	private int size;

	private final Class type;

	private ObjectFilter filter;

	/**
	 * The array strategy of an element type, most specific interface first.
	 */
	static ObjectFilter strategyFor(Class type) {
		if (SharedArrayElement.class.isAssignableFrom(type))
			return SharedArrayElement.s_arrayStrategy;
		if (Element2.class.isAssignableFrom(type))
			return Element2.s_arrayStrategy;
		if (Resettable.class.isAssignableFrom(type))
			return Resettable.s_arrayStrategy;
		if (Copyable.class.isAssignableFrom(type))
			return Copyable.s_arrayStrategy;
		if (Owner.class.isAssignableFrom(type))
			return Owner.s_arrayStrategy;
		if (CellSink.class.isAssignableFrom(type))
			return CellSink.arrayStrategy;
		return shallowStrategy;
	}

	public ObjectStore(Class type) {
		this(type, DEFAULT_CAPACITY, null);
	}

	public ObjectStore(Class type, int minimumCapacity) {
		this(type, minimumCapacity, null);
	}

	/**
	 * @param isFixed when true the store starts with exactly minimumCapacity slots
	 */
	public ObjectStore(Class type, int minimumCapacity, boolean isFixed) {
		this(type, isFixed ? minimumCapacity : Math.max(minimumCapacity, DEFAULT_CAPACITY), null);
	}

	public ObjectStore(Class type, ObjectFilter filter) {
		this(type, DEFAULT_CAPACITY, filter);
	}

	public ObjectStore(Class type, int minimumCapacity, ObjectFilter filter) {
		this.type = type;
		this.filter = (filter != null ? filter : strategyFor(type)).createFilter();
		setItems((Object[]) Array.newInstance(type, Math.max(minimumCapacity, 0)));
	}

	/**
	 * A copy of source under the given context, with a filter of its own.
	 */
	protected ObjectStore(ObjectStore source, EvalContext context) {
		this.type = source.type;
		this.filter = source.filter.createFilter();
		setItems((Object[]) Array.newInstance(type, source.size));
		copyFrom(source, context, true);
	}

	/**
	 * Replaces the backing array; subclasses that keep a typed view of it override this.
	 */
	protected void setItems(Object[] items) {
		this.elements = items;
	}

	public Class getType() {
		return type;
	}

	public Class getElementType() {
		return type;
	}

	public ObjectFilter getFilter() {
		return filter;
	}

	public ObjectFilter getAdaptor() {
		return filter;
	}

	public int size() {
		return size;
	}

	public int count() {
		return size;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public Object get(int index) {
		checkIndex(index);
		return elements[index];
	}

	public Object itemAt(int index) {
		return get(index);
	}

	public void set(int index, Object value) {
		checkIndex(index);
		elements[index] = value;
	}

	public void setAt(int index, Object value) {
		set(index, value);
	}

	public void put(int index, Object value) {
		if (index >= size)
			setSize(index + 1, true);
		elements[index] = value;
	}

	public void add(Object value) {
		ensureCapacity(size + 1);
		elements[size++] = value;
	}

	/**
	 * Inserts value at index.
	 */
	public void add(int index, Object value) {
		insert(value, index);
	}

	public void addItem(Object value) {
		add(value);
	}

	/**
	 * Appends value unless the store holds it already (by identity).
	 *
	 * @return whether it was added
	 */
	public boolean addIfAbsent(Object value) {
		if (contains(value))
			return false;
		add(value);
		return true;
	}

	public Object getAt(int index) {
		return get(index);
	}

	public Object getItem(int index) {
		return get(index);
	}

	public void insertAt(Object value, int index) {
		insert(value, index);
	}

	public void removeAt(int index) {
		remove(index, 1);
	}

	public void removeAll() {
		clear();
	}

	/**
	 * The index of the first element identical to value, or -1.
	 */
	public int indexOf(Object value) {
		return find(value);
	}

	/**
	 * The index of the first element equal to value (by equals), after appending value when
	 * there is none.
	 */
	public int indexOrInsert(Object value) {
		for (int i = 0; i < size; i++) {
			Object e = elements[i];
			if (e == value || (e != null && e.equals(value)))
				return i;
		}
		add(value);
		return size - 1;
	}

	/**
	 * Appends value and returns its index.
	 */
	public int allocateSlot(Object value) {
		add(value);
		return size - 1;
	}

	public void insert(Object value, int index) {
		if (index < 0 || index > size)
			throw new ArrayIndexOutOfBoundsException(index);
		ensureCapacity(size + 1);
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = value;
		size++;
	}

	/**
	 * Removes count elements from index on; the later ones move down.
	 */
	public void remove(int index, int count) {
		if (count <= 0)
			return;
		if (index < 0 || index + count > size)
			throw new ArrayIndexOutOfBoundsException(index + count);
		System.arraycopy(elements, index + count, elements, index, size - index - count);
		int oldSize = size;
		size -= count;
		for (int i = size; i < oldSize; i++)
			elements[i] = null;
	}

	/**
	 * Removes count elements from index on, as remove(int,int) does; every caller passes a start
	 * and a count (e.g. removeRange(i, 1) drops slot i).
	 */
	public void removeRange(int index, int count) {
		remove(index, count);
	}

	/**
	 * Moves count elements from index from to index to (overlapping ranges are fine); the slots
	 * left behind keep their old values, for the caller to set.
	 */
	public void shift(int from, int to, int count) {
		if (count <= 0)
			return;
		if (from < 0 || to < 0 || from + count > size || to + count > size)
			throw new ArrayIndexOutOfBoundsException(Math.max(from, to) + count);
		System.arraycopy(elements, from, elements, to, count);
	}

	/**
	 * Removes the first element identical to value; false when there is none.
	 */
	public boolean remove(Object value) {
		int index = find(value);
		if (index < 0)
			return false;
		remove(index, 1);
		return true;
	}

	/**
	 * The index of the first element identical to value, or -1.
	 */
	public int find(Object value) {
		for (int i = 0; i < size; i++) {
			if (elements[i] == value)
				return i;
		}
		return -1;
	}

	public boolean contains(Object value) {
		return find(value) >= 0;
	}

	/**
	 * Drops every element; the capacity is kept.
	 */
	public void clear() {
		for (int i = 0; i < size; i++)
			elements[i] = null;
		size = 0;
	}

	/**
	 * Sets the number of elements. New slots are null, dropped slots are cleared.
	 *
	 * @param grow when true a larger array leaves room for more growth; when false it is made
	 *        exactly newSize long
	 */
	public void setSize(int newSize, boolean grow) {
		if (newSize < 0)
			throw new IllegalArgumentException("size " + newSize);
		if (newSize > elements.length)
			reallocate(grow ? Math.max(newSize, elements.length * 2) : newSize);
		for (int i = newSize; i < size; i++)
			elements[i] = null;
		size = newSize;
	}

	public void resize(int newSize, boolean grow) {
		setSize(newSize, grow);
	}

	public void resizeTo(int newSize, boolean grow) {
		setSize(newSize, grow);
	}

	public void setCount(int newSize, boolean grow) {
		setSize(newSize, grow);
	}

	/**
	 * Raises the size to newSize; a larger size is kept.
	 */
	public void growTo(int newSize, boolean grow) {
		if (newSize > size)
			setSize(newSize, grow);
	}

	public void ensureCapacity(int capacity) {
		if (capacity > elements.length)
			reallocate(Math.max(capacity, Math.max(DEFAULT_CAPACITY, elements.length * 2)));
	}

	/**
	 * Trims the capacity to the size.
	 */
	public void shrink() {
		if (elements.length > size)
			reallocate(size);
	}

	public void trim() {
		shrink();
	}

	private void reallocate(int capacity) {
		Object[] items = (Object[]) Array.newInstance(type, capacity);
		System.arraycopy(elements, 0, items, 0, Math.min(size, capacity));
		setItems(items);
	}

	private void checkIndex(int index) {
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException(index);
	}

	public Iterator iterator() {
		return new Iterator() {
			private int next = 0;

			public boolean hasNext() {
				return next < size;
			}

			public Object next() {
				if (next >= size)
					throw new NoSuchElementException();
				return elements[next++];
			}

			public void remove() {
				if (next == 0)
					throw new IllegalStateException();
				ObjectStore.this.remove(--next, 1);
			}
		};
	}

	/**
	 * Copies source into this store; the filter decides the size and how the elements are copied.
	 *
	 * @param fullCopy false for a partial copy (subclasses then keep the elements that are
	 *        dropped)
	 */
	protected void copyFrom(CellSink source, EvalContext context, boolean fullCopy) {
		ObjectStore src = (ObjectStore) source;
		if (src == this)
			return;
		int count = src.size;
		setSize(filter.resize(count, size, context), false);
		int n = Math.min(size, count);
		if (n > 0)
			filter.copyElements(src.elements, elements, n, src, 0, context);
	}

	public void copyFrom(CellSink source, EvalContext context) {
		copyFrom(source, context, true);
	}

	/**
	 * Takes over source's elements themselves, which both stores then share.
	 */
	public void shareFrom(ObjectStore source, EvalContext context) {
		if (source == this)
			return;
		setSize(source.size, false);
		System.arraycopy(source.elements, 0, elements, 0, source.size);
	}

	public void copy(CellSink source, EvalContext context) {
		copyFrom(source, context);
	}

	public Copyable newInstance(EvalContext context) {
		return new ObjectStore(type, filter);
	}

	protected CellSink _clone(EvalContext context) {
		Copyable copy = newInstance(context);
		copy.copy(this, context);
		return copy;
	}

	public CellSink clone(EvalContext context) {
		return _clone(context);
	}

	public Copyable newCopy(EvalContext context) {
		return (Copyable) _clone(context);
	}

	/**
	 * A copy of this store under the context.
	 */
	public Copyable copy(EvalContext context) {
		return newCopy(context);
	}

	public void copyInto(CellSink target, EvalContext context) {
		((ObjectStore) target).copyFrom(this, context);
	}

	public void assignFrom(CellSink master, EvalContext context) {
		copyFrom(master, context);
	}

	/**
	 * A copy that shares nothing with this store: made outside any copy context.
	 */
	public CellSink createDetached(EvalContext context) {
		return _clone(null);
	}

	/**
	 * Copies master's elements in without disposing of the ones replaced.
	 */
	public void mergeFrom(CellSink master, EvalContext context) {
		copyFrom(master, context, false);
	}

	/**
	 * Releases the elements.
	 */
	public void dispose() {
		clear();
	}

	/**
	 * 0 when obj holds the same elements (by equals) in the same order, otherwise 1.
	 */
	public int compare(CellSink obj, EvalContext context) {
		ObjectStore other = (ObjectStore) obj;
		if (other.size != size)
			return 1;
		for (int i = 0; i < size; i++) {
			Object a = elements[i];
			Object b = other.elements[i];
			if (a != b && (a == null || !a.equals(b)))
				return 1;
		}
		return 0;
	}

	public int compare(CellSink obj) {
		return compare(obj, (EvalContext) null);
	}

	public int compare(CellSink obj, Evaluation eval) {
		return compare(obj, (EvalContext) null);
	}

	public boolean equals(CellSink obj) {
		return obj instanceof ObjectStore && compare(obj, (EvalContext) null) == 0;
	}

	public boolean equals(CellSink obj, EvalContext context) {
		return obj instanceof ObjectStore && compare(obj, context) == 0;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < size; i++) {
			if (i > 0)
				sb.append(", ");
			sb.append(elements[i]);
		}
		return sb.append(']').toString();
	}
}
