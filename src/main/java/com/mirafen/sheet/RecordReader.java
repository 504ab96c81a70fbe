package com.mirafen.sheet;

/**
 * Reads the body of one record of a BIFF stream: little-endian values from a byte array, with a
 * read position.
 */
public class RecordReader {

	private final byte[] data;
	private int position;
	private final int end;

	public RecordReader(byte[] data) {
		this(data, 0, data.length);
	}

	public RecordReader(byte[] data, int offset, int length) {
		this.data = data;
		this.position = offset;
		this.end = offset + length;
	}

	private void require(int count) {
		if (position + count > end)
			throw new IndexOutOfBoundsException("record ends at " + end + ", read of " + count + " at " + position);
	}

	public byte readByte() {
		require(1);
		return data[position++];
	}

	public short readShort() {
		require(2);
		int value = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8);
		position += 2;
		return (short) value;
	}

	public int readInt() {
		require(4);
		int value = (data[position] & 0xff) | ((data[position + 1] & 0xff) << 8)
				| ((data[position + 2] & 0xff) << 16) | ((data[position + 3] & 0xff) << 24);
		position += 4;
		return value;
	}

	public void skip(int count) {
		require(count);
		position += count;
	}

	/** Bytes left in the record. */
	public int available() {
		return end - position;
	}

	public double readDouble() {
		long low = readInt() & 0xFFFFFFFFL;
		long high = readInt() & 0xFFFFFFFFL;
		return Double.longBitsToDouble(high << 32 | low);
	}

	/** A string of count characters after its option byte (1: 16-bit characters), with any runs skipped. */
	public String readChars(int count) {
		int flags = readByte();
		int runs = (flags & 8) != 0 ? readShort() & 0xFFFF : 0;
		int ext = (flags & 4) != 0 ? readInt() : 0;
		StringBuilder s = new StringBuilder(count);
		for (int i = 0; i < count; i++)
			s.append((char) ((flags & 1) != 0 ? readShort() & 0xFFFF : readByte() & 0xFF));
		skip(Math.min(available(), runs * 4 + ext));
		return s.toString();
	}

	/** A string with a two-byte length. */
	public String readString() {
		return readChars(readShort() & 0xFFFF);
	}
}
