/*
 * Wraps a primitive array behind copy, allocate and unwrap operations, so helpers such as
 * IntArrays can duplicate an array without knowing its element type.
 */
package com.mirafen.r.arrays;

public abstract class ArrayStorage {

	public abstract void copyRange(int destPos, ArrayStorage src, int srcPos, int length);

	public abstract Object getData();

	public abstract ArrayStorage newArray(int size);

	public static class IntArrayStorage extends ArrayStorage {

		private final int[] data;

		@Override
		public void copyRange(int destPos, ArrayStorage src, int srcPos, int length) {
			// The source must also be int storage, because the cast throws ClassCastException
			// otherwise.
			System.arraycopy(((IntArrayStorage) src).data, srcPos, data, destPos, length);
		}

		@Override
		public Object getData() {
			return data;
		}

		@Override
		public ArrayStorage newArray(int size) {
			return new IntArrayStorage(size);
		}

		public IntArrayStorage(int[] data){
			super();
			this.data = data;
		}

		public IntArrayStorage(int size){
			this(new int[size]);
		}
	}
}
