package com.mirafen.core;

public class ArrayFill {
	/** Fills array. */
	public static void fill(byte[] a, byte value) {
		fill(a, 0, a.length, value);
	}

	/** Fills the given range of the array with the value. */
	public static void fill(byte[] a, int fromIndex, int toIndex, byte value) {
		checkRange(a.length, fromIndex, toIndex);

		for (int i = fromIndex; i < toIndex; i++) {
			a[i] = value;
		}
	}

	/** Fills array. */
	public static void fill(int[] a, int value) {
		fill(a, 0, a.length, value);
	}

	/** Fills the given range of the array with the value. */
	public static void fill(int[] a, int fromIndex, int toIndex, int value) {
		checkRange(a.length, fromIndex, toIndex);

		for (int i = fromIndex; i < toIndex; i++) {
			a[i] = value;
		}
	}

	/** Sanity check for range. */
	private static void checkRange(int len, int fromIndex, int toIndex) {
		if (fromIndex > toIndex) {
			throw new IllegalArgumentException();
		}

		if (fromIndex < 0) {
			throw new ArrayIndexOutOfBoundsException(fromIndex);
		}

		if (toIndex > len) {
			throw new ArrayIndexOutOfBoundsException(toIndex);
		}
	}

	/**
	 * True when assertions are off for this class.
	 */
	static final boolean assertionsDisabled = !ArrayFill.class
			.desiredAssertionStatus();
}
