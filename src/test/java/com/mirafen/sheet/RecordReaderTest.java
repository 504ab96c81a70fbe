package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RecordReaderTest {

	/** Record bodies are little-endian; skip moves past bytes. */
	@Test
	public void readsLittleEndianValues() {
		byte[] body = { 0x34, 0x12, 0x00, (byte) 0xFF, 0x78, 0x56, 0x34, 0x12, 0x41 };
		RecordReader reader = new RecordReader(body);
		assertEquals(0x1234, reader.readShort());
		reader.skip(1);
		assertEquals((byte) 0xFF, reader.readByte());
		assertEquals(0x12345678, reader.readInt());
		assertEquals(1, reader.available());
	}

	/** Reading past the end of the record fails instead of reading the next record. */
	@Test(expected = IndexOutOfBoundsException.class)
	public void readPastEndFails() {
		RecordReader reader = new RecordReader(new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
		reader.readShort();
		reader.readShort();
	}
}
