package com.mirafen.h;

/**
 * Number conversion utilities.
 */
public class NumberUtils {
	
	public static int round(double value) {
		// Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
		return value >= 0.0 ? (int) (value + 0.5) : (int) (value - 0.5);
	}

	/**
	 * Writes the specified double to the buffer 
	 * (i.e., in Intel 8086 little-endian byte order).
	 */
	public static void writeDouble(double value, byte[] buffer, int offset) {
		long bits = Double.doubleToLongBits(value);
		// Least significant byte first.
		buffer[offset + 0] = (byte) bits;
		buffer[offset + 1] = (byte) (bits >>> 8);
		buffer[offset + 2] = (byte) (bits >>> 16);
		buffer[offset + 3] = (byte) (bits >>> 24);
		buffer[offset + 4] = (byte) (bits >>> 32);
		buffer[offset + 5] = (byte) (bits >>> 40);
		buffer[offset + 6] = (byte) (bits >>> 48);
		buffer[offset + 7] = (byte) (bits >>> 56);
	}
	
	/**
	 * Reads and returns the specified double from the buffer 
	 * (i.e. in Intel 8086 little-endian byte order).
	 */
	public static double readDouble(byte[] buffer, int offset) {
		long lo;
		long hi;
		lo = buffer[offset + 0] & 0xff;
		lo |= (buffer[offset + 1] & 0xff) << 8;
		lo |= (buffer[offset + 2] & 0xff) << 16;
		// The top byte of each 32-bit half is widened to long and masked. An int shift into bit 31
		// would sign-extend. The lower bytes end at bit 23 and stay positive as int.
		lo |= (((long) buffer[offset + 3]) << 24) & 0xffffffffL;
		hi = buffer[offset + 4] & 0xff;
		hi |= (buffer[offset + 5] & 0xff) << 8;
		hi |= (buffer[offset + 6] & 0xff) << 16;
		hi |= (((long) buffer[offset + 7]) << 24) & 0xffffffffL;
		// hi holds only 32 bits, so shifting it left by 32 fills exactly the upper half.
		return Double.longBitsToDouble(lo | hi << 32);	
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static long max(long a, long b) {
		return Math.max(a, b);
	}
	
	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static long min(long a, long b) {
		return Math.min(a, b);
	}

}
