/*
 * Element type whose array strategy resolves shared entries through a context when arrays are
 * copied or cleared.
 */
package com.mirafen.core;

public interface SharedArrayElement extends Element2,Resettable {
	static class ArrayStrategy extends Element2.ArrayStrategy {
		public ObjectStore.ObjectFilter createFilter() {
			// Each call returns a new strategy instance to act as the filter.
			return new SharedArrayElement.ArrayStrategy();
		}

		public void copyElements(Object[] source, Object[] dest, int size,
				ObjectStore pool, int poolIndex, EvalContext context) {
			// Only the first size entries are copied, each replaced by its resolved form; null
			// stays null. The source must be a SharedArrayElement array, or the cast fails.
			SharedArrayElement[] store = (SharedArrayElement[]) source;
			for (int i = 0; i < size; i++){
				SharedArrayElement sae = store[i];
				dest[i] = (sae != null) ? sae.resolve(context) : null;
			}
		}

		protected void clearTarget(Element2[] source,
				Element2[] dest, int size, EvalContext context) {
			SharedArrayElement[] src = (SharedArrayElement[]) source;
			for (int i = 0; i < size; i++) {
				// An indirect entry must already resolve to the destination's entry, or an
				// AssertionError is thrown; the destination slot of each direct entry is cleared.
				if (src[i].isIndirect() && (src[i].resolve(context) != dest[i]))
					throw new AssertionError();
				if (!src[i].isIndirect())
					dest[i] = null;
			}
		}
	}

	/**
	 * One shared strategy instance.
	 */
	static ArrayStrategy s_arrayStrategy = new ArrayStrategy();
}
