/*
 * Keeps a growable list whose values a subclass stores, with an optional parallel counts array,
 * optional sorted order and an option to fold duplicates into counts. add reserves and positions a
 * slot, and the subclass writes the value. findIndex locates keys by binary search when sorted or
 * by scanning otherwise, and remembers the hit or insertion point in lastIndex for the next add.
 * Every move or swap of elements is mirrored in counts while counting is on.
 */
package com.mirafen.r.arrays;

import com.mirafen.core.CellSink;
import com.mirafen.core.EvalContext;

public abstract class CountedIntList extends IndexedStore implements Cloneable {

	private int count = 0;
	private int counts[] = null;
	private boolean sorted = false;
	private boolean useCounts = false;
	private boolean allowDuplicates = true;
	/**
	 * Bound on size and capacity; -1 means unbounded, otherwise growing past it throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int maxSize = -1;
	private boolean fastSort = true;
	/**
	 * Last search hit, or after a sorted miss the insertion point; add falls back to it when given
	 * a negative index.
	 */
	private int lastIndex = 0;

	public CountedIntList(CountedIntList object, EvalContext context) {
		super(object, context);
		copy(object, context);
	}

	public CountedIntList() {
		this(0);
	}

	public CountedIntList(int capacity) {
		setCapacity(capacity);
	}

	public CountedIntList(Object array, boolean sorted, boolean allowDups, boolean counted) {
		this(array, sorted, allowDups, counted, true);
	}

	public CountedIntList(Object array, boolean sorted, boolean allowDups, boolean counted, boolean fastSort) {
		this();
		if (array == null) {
			setSize(0);
		} else {
			setValues(array);
		}
		// Order matters: sorting runs before counts exist, so the fast sort can be chosen, counts
		// then start at one per element, and only afterwards are duplicates merged into them.
		this.setFastSort(fastSort);
		this.setSorted(sorted);
		this.setUseCounts(counted);
		setAllowDuplicates(allowDups);
	}

	private void copyElements(CountedIntList other, int otherIndex, int start, int length, boolean grow) {
		if (grow) {
			ensureSize(start + length);
		}
		Object sourceData = other.getValues();
		Object destData = getValues();
		System.arraycopy(sourceData, otherIndex, destData, start, length);
	}

	private void swapCounts(int first, int second) {
		if (useCounts) {
			IntArrays.swap(counts, first, second);
		}
	}

	public void swap(int first, int second) {
		if (first != second) {
			swapElements(first, second);
			swapCounts(first, second);
		}
	}

	private void moveCounts(int start, int dest, int length) {
		if (useCounts) {
			System.arraycopy(counts, start, counts, dest, length);
		}
	}

	private void shiftElements(int start, int dest, int length) {
		if (length > 0) {
			copyElements(this, start, dest, length, false);
			moveCounts(start, dest, length);
		}
	}

	/**
	 * A non-negative index with duplicates forbidden is an existing match and only bumps its
	 * count. Otherwise grow appends one slot; when sorted, the tail from index moves right. With
	 * [2,5,9] and insertion point 2, count becomes 4, 9 moves to slot 3, and 2 is returned for the
	 * caller to fill. Unsorted adds land at the end.
	 */
	public int add(int index) {
		if (index >= 0 && !allowDuplicates) {
			incrementCount(index);
		} else {
			grow(1);
			if (sorted) {
				// insert elements if the list is already sorted
				if (index < 0) {
					index = lastIndex;
				}
				shiftElements(index, index + 1, count - index - 1);
			} else {
				index = count - 1;
			}
			setCount(index, 1);
		}
		return index;
	}

	@Override
	public void clear() {
		setSize(0);
	}

	@Override
	public int compare(CellSink object, EvalContext context) {
		CountedIntList other = (CountedIntList)object;
		// Reports equality only: 0 when sizes, elements and counts match, otherwise -1.
		if (count != other.count) return -1;
		for (int index = 0; index < count; index++) {
			if ((compareWith(index, object) != 0) || (useCounts && counts[index] != other.counts[index])) {
				return -1;
			}
		}
		return 0;
	}

	@Override
	public void copy(CellSink object, EvalContext context) {
		CountedIntList other = (CountedIntList)object;
		count = other.count;
		sorted = other.sorted;
		useCounts = other.useCounts;
		allowDuplicates = other.allowDuplicates;
		counts = IntArrays.copyArray(other.counts);
		super.copy(object, context);
	}

	public int getCount(int index) {
		return counts != null ? counts[index] : -1;
	}

	public int size() {
		return count;
	}

	@Override
	public boolean isEmpty() {
		return count == 0;
	}

	/**
	 * Moves later elements and counts left, then resets the freed last slot and gives it a count
	 * of zero.
	 */
	public void removeAt(int index) {
		shiftElements(index + 1, index, count - index - 1);
		count--;
		clearAt(count);
		setCount(count, 0);
	}

	public void setAllowDuplicates(boolean value) {
		if (value != allowDuplicates) {
			allowDuplicates = value;
			if (!allowDuplicates) {
				removeDuplicates();
			}
		}
	}

	public void setUseCounts(boolean value) {
		if (value != useCounts) {
			useCounts = value;
			// Switching counts on gives every slot, unused capacity included, a count of one.
			if (useCounts && (getValues() != null)) {
				counts = new int[capacity()];
				IntArrays.fill(counts, 1);
			} else {
				counts = null;
			}
		}
	}

	public void setCount(int index, int count) {
		if (useCounts) {
			counts[index] = count;
		}
	}

	public void setSorted(boolean value) {
		if (value != sorted) {
			sorted = value;
			if (sorted && count > 1) {
				sortAll();
			}
		}
	}

	@Override
	public void shrink() {
		setCapacity(count);
	}

	public void setCapacity(int newCapacity) {
		if (maxSize > -1 && newCapacity > maxSize) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if ((getValues() == null) || (capacity() != newCapacity)) {
			resize(newCapacity);
			if (newCapacity == 0) {
				counts = null;
			} else {
				if (useCounts) {
					counts = IntArrays.resize(counts, newCapacity);
				}
			}
		}
	}

	protected void setSize(int size) {
		setCapacity(size);
		count = size;
	}

	protected abstract void sortValues();

	private void sortAll() {
		// sortValues moves only values, so it runs only when there are no counts to carry;
		// selection sort goes through swap, which moves counts too.
		if (fastSort && !useCounts) {
			sortValues();
		} else {
			selectionSort();
		}
	}

	protected void selectionSort() {
		for (int row = 0; row < count - 1; row++) {
			int minLoc = row;
			for (int index = row + 1; index < count; index++) {
				if (compareElements(minLoc, index) > 0) {
					minLoc = index;
				}
			}
			swap(row, minLoc);
		}
	}

	private static int binarySearch(IndexComparator key, int fromIndex, int toIndex) {
		while (fromIndex <= toIndex) {
			int midIndex = (fromIndex + toIndex) >> 1;
			int comparison = key.compareAt(midIndex);
			if (comparison == 0) {
				return midIndex;
			} else if (comparison < 0) {
				toIndex = midIndex - 1;
			} else {
				fromIndex = midIndex + 1;
			}
		}
		// At exit fromIndex is toIndex + 1, the insertion point, returned as -point - 1. Key 6 in
		// [2,5,9] probes 5, then 9, ends with from 2 and to 1, and returns -3.
		return -Math.max(fromIndex, toIndex) - 1;
	}
	
	protected int findIndex(IndexComparator key, int fromIndex, int toIndex) {
		// The remembered index is probed first; a miss in sorted mode narrows the range to the
		// side the key lies on.
		int successIndex = lastIndex;
		if ((successIndex >= fromIndex) && (successIndex <= toIndex)) {
			int comparison = key.compareAt(successIndex);
			if (comparison == 0) {
				return successIndex;
			}
			if (sorted) {
				if (comparison < 0) {
					toIndex = successIndex - 1;
				} else {
					fromIndex = successIndex + 1;
				}
			}
		}
		if (sorted) {
			successIndex = binarySearch(key, fromIndex, toIndex);
			if (successIndex >= 0) {
				lastIndex = successIndex;
				return successIndex;
			}
			lastIndex = -successIndex - 1;
		} else {
			for (int index = fromIndex; index <= toIndex; index++) {
				if (key.compareAt(index) == 0) {
					lastIndex = index;
					return index;
				}
			}
			lastIndex = 0;
		}
		return -1;
	}

	/**
	 * Removes every later equal element and adds one to the kept element's count; the range is
	 * recomputed because count shrinks.
	 */
	private void removeDuplicates() {
		if (count > 1) {
			for (int i = 0; i < count; i++) {
				int foundIndex = findIndex(keyAt(i), i + 1, count - 1);
				while (foundIndex >= 0) {
					removeAt(foundIndex);
					incrementCount(i);
					foundIndex = findIndex(keyAt(i), i + 1, count - 1);
				}
			}
		}
	}

	public void incrementCount(int index) {
		if (useCounts) {
			counts[index]++;
		}
	}

	protected int growthLimit() {
		return 8192;
	}

	private void grow(int amount) {
		int newSize = count + amount;
		if (maxSize > -1 && newSize > maxSize) {
			throw new ArrayIndexOutOfBoundsException();
		}
		if (newSize > capacity()) {
			// Doubles the needed size, but adds at most growthLimit extra slots: needing 10 gives
			// 20, while needing 20000 with a limit of 8192 gives 28192.
			int newCapacity = Math.min(newSize << 1, newSize + growthLimit());
			if (maxSize > -1) {
				newCapacity = Math.min(maxSize, newCapacity);
			}
			setCapacity(newCapacity);
		}
		count = newSize;
	}

	protected void ensureSize(int size) {
		if (size > count) {
			grow(size - count);
		}
	}

	@Override
	protected boolean isIndexed() {
		// Only these lists are searched before an add: sorted ones need a position, duplicate-free
		// ones a match.
		return !allowDuplicates || sorted;
	}

	@Override
	public String toString() {
		return super.toString();
	}
	
	public void setFastSort(boolean value) {
		fastSort = value;
	}
}
