/*
 * Checks that Checksum.compute, fed a password's ISO-8859-1 bytes and their count with the flag
 * set, gives fixed 16-bit values once masked with 0xFFFF.
 */
package com.mirafen.sheet;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ChecksumTest {

	private static int hash(String password) {
		byte[] bytes = password.getBytes(StandardCharsets.ISO_8859_1);
		return Checksum.compute(bytes, bytes.length, true) & 0xFFFF;
	}

	@Test
	public void protectionHashesMatchTheStoredForm() {
		assertEquals(0xCBEB, hash("test"));
		assertEquals(0x83AF, hash("password"));
		assertEquals(0xCE4B, hash(""));
	}
}
