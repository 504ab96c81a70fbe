package com.mirafen.sheet;

/**
 * The 16-bit password checksum of sheet and book protection: each byte rotated left by its
 * position in 15 bits, xored together with the length and the constant 0xCE4B.
 */
final class Checksum {

	private Checksum() {
	}

	/** With withLength, the length and the constant are folded in as protection records store it. */
	static int compute(byte[] bytes, int length, boolean withLength) {
		int hash = 0;
		for (int i = length - 1; i >= 0; i--) {
			hash = ((hash >> 14) & 0x01) | ((hash << 1) & 0x7FFF);
			hash ^= bytes[i] & 0xFF;
		}
		if (withLength) {
			hash = ((hash >> 14) & 0x01) | ((hash << 1) & 0x7FFF);
			hash ^= length;
			hash ^= 0xCE4B;
		}
		return (short) hash;
	}
}
