/*
 * List of CellSink entries that can keep itself sorted, ascending or descending with an optional
 * comparator, and can drop duplicates. One flag byte selects sorting, direction, auto-sort and
 * auto-unique; addSorted reads those flags to choose between returning an equal entry, inserting
 * at the search position, appending, or the base insert. Searches leave their last position in
 * cursor, which later searches try first and which addSorted uses as the insertion point. A nested
 * Trial class runs an expiry check only until one call passes it.
 */
package com.mirafen.core;

import com.mirafen.r.arrays.SortableIntList;

import java.util.Date;

/**
 * List that can keep its entries sorted and free of duplicates.
 */

public class TrialSortedList extends NodeArray {

	/**
	 * Typed alias of the array last passed to setItems, used for comparisons and searches.
	 */
	private CellSink[] items;

	/**
	 * Constructor.
	 */

	public TrialSortedList(Class type) {
		super(type);
	}
	
	protected void setItems(Object[] items) {
		super.setItems(items);
		this.items = (CellSink[]) items;
	}
	
	/**
	 * Passed to compareElements on every comparison; null is allowed.
	 */
	private Evaluation comparator = null;

	/**
	 * Sorting and uniqueness option flags.
	 */

	private byte flags = SORTED_FLAG;

	/**
	 * Position left by the last search.
	 */

	private int cursor = 0;

	public void setSorted(boolean sort) {
		setSorting(sort,false,null);
	}

	public void setSorting(boolean sort,boolean descending, Evaluation comparator) {
		// A non-null comparator always forces the update and a re-sort, even when nothing else
		// changed; turning sorting off only clears the flags and keeps the current order.
		if ( (sort != isSorted())
			|| (descending != isDescending())
			|| (comparator != this.comparator)
			|| (comparator != null))
		{
			setFlag(sort, SORTED_FLAG);
			setFlag(descending, DESCENDING_FLAG);
			this.comparator = comparator;
						
			if (sort) sortWith(!descending, this.comparator);
		}
	}
	
	private void setFlag(boolean on, int flag) {
		if (on)
			flags |= flag;
		else
			flags &= ~flag;		
	}
	
	public void setFlags(boolean sort, boolean filter) {
		// Switching auto-sort off drops duplicates at once; the unique flag is written on every
		// call.
		if (isAutoSort() != sort) {
			setFlag(sort,AUTOSORT_FLAG);
			if (!sort)
				removeDuplicatesSilently();
		}
		setFlag(filter,AUTOUNIQUE_FLAG);
	}

	/**
	 * Keeps the first entry of each group of equal entries and, when asked, passes each group size
	 * to addUnique on the returned list; without counts it returns null. Sorted example:
	 * [1,1,2,3,3,3] becomes [1,2,3] with sizes 2, 1 and 3.
	 */
	public int[] dedupe(boolean returnDedupeCounts) {
		SortableIntList dupCount = null;
		if (returnDedupeCounts) {
			dupCount = new SortableIntList();
			dupCount.setCapacity(size());		
		}
		if (size() > 1) {
			int i = 0;
			if (isSorted()) {
				while (i < size()) {
					int thisIndex = i;
					CellSink thisObj = items[i++];
					while (i < size() && compareItems(thisObj, items[i]) == 0)
						i++;
					int nDups = i - thisIndex;
					if (nDups > 1) {
						removeRange(thisIndex + 1, nDups - 1);
						// Stepping back by the removed count leaves i just past the kept entry.
						i -= (nDups - 1);
					}
					if (dupCount != null)
						dupCount.addUnique(nDups);
				}
			} else { 
				while (i < size()) {
					CellSink thisObj = items[i];
					int searchStart = i + 1;
					// With sorting off, binarySearch does a linear scan of the entries after i,
					// and each match is removed before searching again.
					int index = binarySearch(thisObj, searchStart, size()-1);
					int nDups = 1;
					while (index >= 0) {
						nDups++;
						removeRange(index, 1);
						index = binarySearch(thisObj, searchStart, size()-1);
					}
					i++;
					if (dupCount != null)
						dupCount.addUnique(nDups);
				}
			}
			if (dupCount != null)
			dupCount.shrink();
		} else if (size() == 1) {
			if (dupCount != null)
			dupCount.addUnique(1);
		}
		return (dupCount != null) ? dupCount.toArray() : (int[])null;
	}

	private void removeDuplicatesSilently() {
		dedupe(false);
	}

	public void setUnique(boolean unique) {
		// setUnique(true) turns auto-sort off, which dedupes, and auto-unique on; false does the
		// reverse.
		setFlags(!unique,unique);
	}

	/**
	 * Method that returns whether or not the list is ordered.
	 * <p>
	 *
	 * @return		a boolean that specifies whether the list is ordered
	 *
	 */

	public boolean isSorted() {
	return (flags & SORTED_FLAG) != 0;
	}
	
	public boolean isDescending() {
	return (flags & DESCENDING_FLAG) != 0;
	}

	public boolean isAutoSort() {
		return (flags & AUTOSORT_FLAG) != 0;
	}

	public boolean isAutoIndex() {
		return (flags & AUTOUNIQUE_FLAG) != 0;
	}

	public int addSorted(CellSink obj) {
		if (size() > 0) {
			boolean autoSort = isAutoSort();
			// -79 marks that no search has run yet, so a sorted insert still searches to set
			// cursor.
			int index = -79;
			if (!autoSort && isAutoIndex()) {
				index = findIndex(obj);
				// With auto-unique on and auto-sort off, an equal entry is returned instead of
				// adding a duplicate.
				if (index >= 0)
					return index;
			}
			if (isSorted()) {
				// the search leaves the cursor at the insertion point
				if (index == -79)	
					findIndex(obj);
				// Ascending [10,20,30] plus 25: the search misses with start 2, so cursor is 2 and
				// 25 is inserted there.
				insertAt(obj, cursor);
				return cursor;
			} else if (autoSort) {
				// Unsorted auto-sort lists append straight into the base array; an empty list
				// always uses the base indexOrInsert.
				index = size();
				growTo(index+1,false);
				elements[index] = obj;
				return index;
			}
		}
		return super.indexOrInsert((Object) obj);
	}

	public Copyable newInstance(EvalContext source) {
		// A new empty list of the same element type, with default flags.
		return new TrialSortedList(getElementType());
	}

	public void copyFrom(CellSink source, EvalContext context,boolean fully) {
		super.copyFrom(source,context,fully);
		// Flags and comparator are copied only for a full copy; cursor is never copied.
		if (fully) {
			TrialSortedList src = ((TrialSortedList)source);
			this.flags = src.flags;
			this.comparator = src.comparator;
		}
	}

	private static final byte SORTED_FLAG = 0x01;
	private static final byte DESCENDING_FLAG = 0x02;
	private static final byte AUTOSORT_FLAG = 0x04;
	private static final byte AUTOUNIQUE_FLAG = 0x08;
	
	private int compareItems(CellSink elem, CellSink that) {
		return compareElements(elem,that,comparator);
	}

	public void sortDescending() {
	  setSorting(true,true,null);
	}

/**
 * Sorts the list.
 * <p>
 *
 * @param descending		true to sort descending, false to sort ascending

 */
    
	public void sort(boolean descending) {
	  setSorting(true,descending,null);
	}

	public void sortDescendingWith(Evaluation comparator){
	  setSorting(true,true,comparator);
	}

	public int findIndex(CellSink obj) {
		// Returns the index or -1 and always updates cursor; an empty list searches 0..-1 and
		// finds nothing.
		return binarySearch(obj, 0, size()-1);
	} 

	private int binarySearch(CellSink key, int start, int end) {
		int c;
    
		// try the last found position first
		if ((cursor >= start) && (cursor <= end)) {
			c = compareItems(key,items[cursor]);
			if (c == 0)
				return cursor;
			if (isSorted()) {
				if (isDescending()) c = -c;
				if (c < 0) end = cursor - 1;
				else start = cursor + 1;
			}
		}

		if (isSorted()) {
			boolean descending = isDescending();
			while (start <= end) {
				int i = (start + end) / 2;
				c = compareItems(key,items[i]);
				if (c == 0) {
					cursor = i;
					return i;
				} else {
					if (descending) c = -c;
					if (c < 0) end = i - 1;
					else start = i + 1;
				}
			}	    
			// After the loop end is always below start, so cursor takes start, the spot where the
			// key would be inserted.
			cursor = (end < start) ? start : end;
		} else {
			for (int i=start; i <= end; i++) {
				if (compareItems(key,items[i]) == 0) {
					cursor = i;
					return i;
				}
			}
			// An unsorted miss resets cursor to 0.
			cursor = 0;
		}
    
		return -1;
	}

	public static class Trial {
		static class Settings {
			public static boolean enabled = true;
			static long expiry = 1731254400000L;
		}

		public static class TrialExpiredError extends Error {
			public TrialExpiredError() {
				super("This trial version of Mirafen has timed out.\n\nTo inquire about purchasing a license, please\ncontact Mirafen at:\n\n    http://www.vendor.example\n");
			}
		}

		private static boolean checked = false;

		// Prints a notice when expiry is near and throws once it has passed.
		public static String check() {
			String notice = null;
			// The unlocked test skips the lock once a check has passed, and the locked test keeps
			// two threads from both running it.
			if (Settings.enabled && !checked) {
				synchronized (TrialSortedList.Trial.class) {
					if (!checked) {
						long currentTimeMillis = System.currentTimeMillis();
						// 8.64E07 is the number of milliseconds in a day; an expiry ten days away
						// gives 10.0.
						double daysLeft = (Settings.expiry - currentTimeMillis) / 8.64E07;
						// More than 365 days left counts as expired: expiry moves to now and
						// daysLeft to 0, so the notice prints and the call throws.
						if (daysLeft > 365.0) {
							Settings.expiry = currentTimeMillis;
							daysLeft = 0.0;
						}
						Date date = new Date(Settings.expiry);
						if (daysLeft <= 15.0) {
							notice = "This is a trial version of Mirafen which will expire\non or about " + date.toString()
									+ "\n\nTo inquire about purchasing a license, please\ncontact Mirafen at:\n\n    http://www.vendor.example\n";
							System.out.println("\n\n" + notice);
						}
						// The throw comes before checked is set, so every later call checks again
						// and throws again.
						if (daysLeft <= 0.0)
							throw new TrialExpiredError();
						checked = true;
					}
				}
			}
			return notice;
		}
	}
}
