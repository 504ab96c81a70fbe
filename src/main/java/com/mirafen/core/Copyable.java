/*
 * Describes objects that can create an empty instance of their own kind and then fill it by
 * copying from a source under an EvalContext. CopyStrategy applies this to element arrays in two
 * passes: allocateElements prepares a destination object for each slot, and copyElements fills
 * them. When the context is recording, copyElements saves the source objects in the strategy's
 * cache. When it is replaying, both passes take the destination objects from that cache instead of
 * creating new ones.
 */
package com.mirafen.core;

public interface Copyable extends CellSink
{
	CopyStrategy s_arrayStrategy = new CopyStrategy();

	Copyable newInstance(EvalContext copyinfo);
	void copy(CellSink source, EvalContext copyinfo);
	void clear();
	void shrink();

	public static class CopyStrategy  extends NodeArray.ArrayCopyAdapter
	{
		
		// Method declarations
		public ObjectStore.ObjectFilter createFilter()
		{
			// Each filter gets its own strategy and therefore its own cache.
			return new CopyStrategy();
		}

		public void allocateElements(Object[] src, Object[] dst, int count, ObjectStore cachedata, int offset, EvalContext copyinfo)
		{
			final Copyable[] objects = (Copyable[]) src;
			final Copyable[] results = (Copyable[]) dst;
			final CopyStrategy strategy = (CopyStrategy)((NodeArray)cachedata).getFilter();
			// Replaying needs a non-null context; with a null context the normal path runs.
			final boolean copyPerm = (copyinfo != null && copyinfo.isReplaying());

			for (int i = 0; i < count; i++) {
				final Copyable object = objects[i];
				
				if (object == null)
					results[i] = null;
				else if (copyPerm) {
					// Reuses the object cached at the same index by an earlier recording copy.
					results[i] = strategy.cache[i];
				}
				else {
					final Copyable result = results[i];
					// An existing destination object is kept only when its class matches the
					// source exactly; a subclass or any other type is replaced.
					if (result == null || result.getClass() != object.getClass())
						results[i] = object.newInstance(copyinfo);
				}
			}
		}

		public void copyElements(Object[] src, Object[] dst, int count, ObjectStore cachedata, int offset, EvalContext copyinfo)
		{
			final Copyable[] objects = (Copyable[]) src;
			final Copyable[] results = (Copyable[]) dst;
			
			if (copyinfo == null || !copyinfo.isReplaying()) {
				for (int i = 0; i < count; i++) {
					final Copyable object = objects[i];

					if (object == null)
						results[i] = null;
					else {
						final Copyable result = results[i];

						// A destination of the same class is refilled in place; any other
						// destination is replaced by a fresh clone of the source.
						if (result != null && result.getClass() == object.getClass())
							result.copy(object, copyinfo);
						else
							dst[i] = object.clone(copyinfo);
					}
				}
				
				// Remember the source objects so a later replaying copy can reuse them
				if (copyinfo != null && copyinfo.isRecording() && count > 0) {
					// The cache only grows. Recording 3 objects over a cache of length 2 allocates
					// a new array of 3, while recording 2 over a cache of 5 reuses it and leaves
					// slots 2 to 4 holding older entries.
					if (cache == null || count > cache.length)
						cache = new Copyable[count];
					System.arraycopy(objects, 0, cache, 0, count);
				}
			}
			else {
				final CopyStrategy strategy = (CopyStrategy)cachedata.getFilter();
				
				for (int i = 0; i < count; i++) {
					// Slots are matched by index, so the replayed array must line up with the
					// recorded one. A null cached entry gives a null result, and its source is not
					// copied.
					final Copyable result = strategy.cache[i];
					results[i] = result;
					if (result != null)
						result.copy(objects[i], copyinfo);
				}
			}
		}

		private Copyable[] cache;
	}
}
