/*
 * Creates NIO byte buffers set to little-endian order and moves a buffer's position by a relative
 * offset.
 */
package com.mirafen.buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteBuffers{
	/**
	 * A negative offset moves back; the result must stay between 0 and the limit, as
	 * Buffer.position requires.
	 */
	public static void advance(Buffer buffer, int offset){
		buffer.position(buffer.position() + offset);
	}

	private static ByteBuffer littleEndian(ByteBuffer buffer){
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		return buffer;
	}

	public static ByteBuffer allocate(int capacity){
		return littleEndian(ByteBuffer.allocate(capacity));
	}

	public static ByteBuffer wrap(byte[] array){
		return wrapRange(array, 0, array.length);
	}

	/**
	 * The buffer is backed by the whole array, with position at offset and limit at offset + len.
	 */
	public static ByteBuffer wrapRange(byte[] array, int offset, int len){
		return littleEndian(ByteBuffer.wrap(array, offset, len));
	}
}
