/*
 * Supplies helpers that tolerate null, plus small iterator classes. A null predicate becomes
 * always-true, a null iterator becomes the shared empty iterator, and a null collection becomes an
 * empty list. filter wraps an iterator in FilterIterator, which pulls from the source and keeps
 * only the elements its predicate accepts. Every iterator here throws from remove.
 */
package com.mirafen.h;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class IteratorUtils {

	public static Predicate orTrue(Predicate predicate) {
		return predicate == null ? Predicate.ALWAYS_TRUE : predicate;
	}
	
	public static Iterator nonNull(Iterator iterator) {
		return EmptyIterator.orEmpty(iterator);
	}

	public static Collection nonNull(Collection collection) {
		return collection == null ? new ArrayList(0) : collection;
	}

	public static Iterator filter(Iterator iterator, Predicate predicate) {
		return new FilterIterator(iterator, predicate);
	}

	// Implementation Classes...

	public interface Predicate {
		boolean test(Object object);
		Predicate ALWAYS_TRUE = new Predicate() {
			@Override
      public boolean test(Object o) {
	      return true;
      }
		};
		/**
		 * TRUE and FALSE are aliases of the same two shared instances.
		 */
		Predicate TRUE = ALWAYS_TRUE;
		Predicate ALWAYS_FALSE = new Predicate() {
			@Override
      public boolean test(Object o) {
	      return false;
      }
		};
		Predicate FALSE = ALWAYS_FALSE;
	}
	
	public static abstract class BaseIterator implements Iterator {
		@Override
    public void remove() {
			throw new UnsupportedOperationException();
    }
	}

	public static class EmptyIterator extends BaseIterator {
		private static final Iterator INSTANCE = new EmptyIterator();
		
		public static Iterator orEmpty(Iterator iterator) {
			return iterator == null ? INSTANCE : iterator;
		}
		
		@Override
		public boolean hasNext() {
			return false;
		}
		
		@Override
		public Object next() {
			throw new NoSuchElementException();
		}
	}

	public static class ReverseListIterator extends BaseIterator {
		final List list;
		/**
		 * index counts down, and hasNext holds while it is at or above 0, so a list of size 3
		 * starts at 2 and returns indexes 2, 1 and 0.
		 */
		int index;
		
		@Override
		public boolean hasNext() {
			return index >= 0;
		}
		
		@Override
		public Object next() {
			return list.get(index--);
		}
		
		public ReverseListIterator(List list) {
			this(list, list.size() - 1);
		}

		/**
		 * start is the first index returned, and it is not checked against the list size.
		 */
		public ReverseListIterator(List list, int start) {
			this.list = (List) nonNull(list);
			index = start;
		}
	}

	public abstract static class AbstractFilterIterator extends BaseIterator {
	
		protected final Iterator source;
		protected Object pending = null;
		private boolean hasPending = false;
		
		@Override
    public void remove() {
			throw new UnsupportedOperationException();
    }
		
		@Override
		public boolean hasNext() {
			// A separate flag records whether an element is fetched, so an accepted null element is
			// returned like any other.
			if (!hasPending) {
				// fetchNext sets hasPending only when it finds an accepted element. When the
				// source runs out, pending is null and hasNext returns false.
				pending = fetchNext();
				return hasPending;
			}
			return true;
		}
		
		@Override
		public Object next() {
			// next() fetches through hasNext() when nothing is fetched yet.
			if (!hasNext())
				throw new NoSuchElementException();
			// Clearing the slot makes the next call fetch a fresh element from the source.
			Object val = pending;
			pending = null;
			hasPending = false;
			return val;
		}
		
		private Object fetchNext() {
			while (source.hasNext()) {
				Object value = readNext();
				if (accept(value)) {
					hasPending = true;
					return value;
				}
			}
			return null;
		}
	
		protected abstract boolean accept(Object object);
	
		/**
		 * A subclass can override readNext to transform each element before accept tests it.
		 */
		protected Object readNext() {
			return source.next();
		}
		
		protected AbstractFilterIterator(Iterator source) {
			this.source = nonNull(source);
		}
	}
	
	public static class FilterIterator extends AbstractFilterIterator {
	
		final Predicate predicate;
	
		@Override
		protected boolean accept(Object object) {
			return predicate.test(object);
		}
		
		public FilterIterator(Iterator source, Predicate predicate) {
			super(source);
			// A null predicate accepts every element.
			this.predicate = orTrue(predicate);
		}
	}

}
