/*
 * Reads and writes little-endian integers and two kinds of string over the project's
 * RandomAccessInput and OutputSink types, storing each char as two bytes, low byte first.
 * readString and writeString mirror each other: a 32-bit byte count, then the character bytes,
 * then zero padding up to a multiple of four, which readString skips by seeking. The
 * zero-terminated pair uses no prefix and no padding, only a two-byte zero terminator.
 */
package com.mirafen.encryption;

import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class BinaryIo {

	public static int readUInt16(RandomAccessInput input, byte[] buffer)
			throws IOException {
		byte[] b = new byte[2];
		readFully(input, b);

		// Low byte first: the bytes 0x01, 0x02 give 0x0201, which is 513.
		int i = (b[0] & 0xff)
				| ((b[1] & 0xff) << 8);
		return i;
	}

	public static int readInt32(RandomAccessInput input, byte[] buffer)
			throws IOException {
		byte[] b = new byte[4];
		readFully(input, b);

		int value = (b[0] & 0xff)
				| ((b[1] & 0xff) << 8)
				| ((b[2] & 0xff) << 16)
				| (b[3] << 24);
		return value;
	}

	public static int writeInt32(OutputSink output, int value) throws IOException {
		byte[] b = ByteUtils.intToBytes(value);
		output.write(b, 0, 4);
		return 4;
	}

	public static void readFully(RandomAccessInput input, byte[] buffer)
			throws IOException {
		int offset = 0;
		while (offset < buffer.length) {
			int read = input.read(buffer, offset, buffer.length - offset);
			// A read of zero or less before the buffer is full means the source has ended, so a
			// short result is reported as an error rather than returned half filled.
			if (read <= 0) {
				throw new IOException("Unexpected end of data");
			}
			offset += read;
		}
	}

	public static String readString(RandomAccessInput input) throws IOException {
		byte[] buffer = new byte[4];
		// The prefix counts bytes, not characters, so a six-byte payload holds three chars.
		int length = readInt32(input, buffer);
		if (length < 0) {
			throw new IOException("Invalid string length: " + length);
		}

		byte[] b = readBytes(input, length);

		StringBuilder sb = new StringBuilder();

		if (length % 2 != 0) { // odd length: read as single-byte text
			sb.append(new String(b));
		}
		else {
			for (int i = 0; i < length; i += 2) {
				sb.append((char) ((b[i] & 0xff) | (b[i + 1] << 8)));
			}
		}

		int modResult = (length % 4);
		if (modResult != 0) {
			// Skips the padding written after the text: a length of 6 leaves 6 % 4 = 2, so the
			// position moves forward 4 - 2 = 2 bytes.
			input.seek(input.getPosition() + 4L - modResult);
		}

		return sb.toString();
	}

	private static byte[] readBytes(RandomAccessInput input, int length)
			throws IOException {
		byte[] chunk = new byte[4096];
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, chunk.length));
		int remaining = length;
		while (remaining > 0) {
			int read = input.read(chunk, 0, Math.min(remaining, chunk.length));
			if (read <= 0) {
				throw new IOException("Unexpected end of data");
			}
			out.write(chunk, 0, read);
			remaining -= read;
		}
		return out.toByteArray();
	}

	public static void writeString(OutputSink output, String value) throws IOException {
		char[] charArray = value.toCharArray();
		// Each char takes two bytes, low byte first, so "abc" gives six bytes; with the prefix and
		// two zero pad bytes that makes twelve bytes in all.
		byte[] stringBytes = new byte[2 * charArray.length];

		for (int i = 0; i < charArray.length; ++i) {
			stringBytes[i * 2] = (byte) (charArray[i] & 0xff);
			stringBytes[i * 2 + 1] = (byte) ((charArray[i] >> 8) & 0xff);
		}

		int length = stringBytes.length;

		writeInt32(output, length);
		output.write(stringBytes, 0, length);

		int modResult = (length % 4);
		if (modResult != 0) { // pad to dword boundary
			int extra = 4 - modResult;
			for (int i = 0; i < extra; ++i) {
				byte[] b = new byte[1];
				output.write(b, 0, 1);
			}

		}

	}

	public static String readZeroTerminatedString(RandomAccessInput input)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			byte[] bytes = new byte[2];

			int read = input.read(bytes, 0, bytes.length);

			// Running out of input ends the string the same way a zero char does, so an
			// unterminated string still returns what was read.
			if (read <= 0)
				break;

			// If read returns only one byte, the high byte stays zero, so the char is formed from
			// that single byte.
			char ch = (char) ((bytes[0] & 0xff) | (bytes[1] << 8));

			if (ch == '\0')
				break;

			sb.append(ch);
		}

		return sb.toString();
	}

	public static void writeZeroTerminatedString(OutputSink output, String value)
			throws IOException {
		char[] ch = value.toCharArray();
		byte[] bytes = new byte[2 * ch.length];

		for (int i = 0; i < ch.length; ++i) {
			bytes[i * 2] = (byte) (ch[i] & 0xff);
			bytes[i * 2 + 1] = (byte) ((ch[i] >> 8) & 0xff);
		}

		int strLength = value.length();

		output.write(bytes, 0, bytes.length);

		// An empty string is written as the terminator alone.
		if ((strLength == 0) || (value.charAt(strLength - 1) != '\0')) {
			// append a terminating zero character if the string lacks one
			byte[] terminators = new byte[] { 0, 0 };
			output.write(terminators, 0, 2);
		}

	}
}
