/*
 * Static helpers that copy, fill, resize and swap int arrays for the list classes.
 */
package com.mirafen.r.arrays;

public class IntArrays {

	public static int[] copyArray(int[] array) {
		// Copies through the int ArrayStorage wrapper into a new array of equal length; null gives
		// null.
		return (int[])(array != null ? copyToNew(new ArrayStorage.IntArrayStorage(array), 0, array.length) : null);
	}

	public static void fill(int array[], int value, int start, int length) {
		java.util.Arrays.fill(array, start, start + length, value);
	}

	public static void fill(int array[], int value) {
		fill(array, value, 0, array.length);
	}

	public static int[] resize(int array[], int newSize) {
		if (array == null) {
			return new int[newSize];
		}
		// An unchanged length returns the same array; otherwise contents are truncated or
		// zero-padded, e.g. [1,2,3] resized to 5 gives [1,2,3,0,0].
		if (newSize != array.length) {
			int newArray[] = new int[newSize];
			System.arraycopy(array, 0, newArray, 0, Math.min(array.length, newArray.length));
			array = newArray;
		}
		return array;
	}

	public static void swap(int array[], int i, int j) {
		if (i != j) {
			int temp = array[i];
			array[i] = array[j];
			array[j] = temp;
		}
	}

	private static Object copyToNew(ArrayStorage sourceArray, int start, int length) {
		ArrayStorage newArray = sourceArray.newArray(length);
		newArray.copyRange(0, sourceArray, start, length);
		return newArray.getData();
	}
}
