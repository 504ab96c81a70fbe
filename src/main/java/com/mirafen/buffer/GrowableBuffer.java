/*
 * Wraps a little-endian, array-backed ByteBuffer whose limit marks the end of written data and
 * moves out with each write. Relative puts call ensureRemaining and putIntAt calls
 * ensureAvailable; both extend the limit, and past capacity grow swaps in a larger copy keeping
 * position, limit and mark.
 */
package com.mirafen.buffer;

import java.nio.ByteBuffer;

public class GrowableBuffer{
	GrowableBuffer(ByteBuffer buffer){
		this.buffer = buffer;
	}

	/**
	 * The limit starts at 0, so the buffer holds no data until writes extend it.
	 */
	public static GrowableBuffer allocate(int capacity){
		ByteBuffer buffer = ByteBuffers.allocate(capacity);
		buffer.limit(0);
		return new GrowableBuffer(buffer);
	}

	void ensureCapacity(int capacity){
		if(buffer.capacity() < capacity){
			grow(capacity);
		}
	}

	/**
	 * Sets the limit to exactly size, growing first if needed.
	 */
	void reserve(int size){
		ensureCapacity(size);
		setLimit(size);
	}

	final void ensureAvailable(int index, int len){
		if(buffer.limit() - index < len){
			reserve(index + len);
		}
	}

	/**
	 * Example: position 10 and limit 10, then putInt, reserves 14 so the four bytes fit.
	 */
	final public void ensureRemaining(int len){
		if(buffer.remaining() < len){
			reserve(buffer.position() + len);
		}
	}

	public int getLimit(){
		return buffer.limit();
	}

	public GrowableBuffer setLimit(int limit){
		ensureCapacity(limit);
		buffer.limit(limit);
		return this;
	}

	public GrowableBuffer mark(){
		buffer.mark();
		return this;
	}

	public int getPosition(){
		return buffer.position();
	}

	public GrowableBuffer setPosition(int pos){
		buffer.position(pos);
		return this;
	}

	public GrowableBuffer reset(){
		buffer.reset();
		return this;
	}

	/**
	 * Delegates to ByteBuffer.equals, which compares only the bytes between position and limit.
	 */
	public boolean equals(Object obj){
		if(obj instanceof GrowableBuffer){
			return buffer.equals(((GrowableBuffer) obj).buffer);
		}
		return buffer.equals(obj);
	}

	public ByteBuffer getBuffer(){
		return buffer;
	}

	public int hashCode(){
		return buffer.hashCode();
	}

	public GrowableBuffer putByte( byte value ){
		ensureRemaining(1);
		buffer.put(value);
		return this;
	}

	public GrowableBuffer putBytes( byte[] values ){
		ensureRemaining(values.length);
		buffer.put(values);
		return this;
	}

	public GrowableBuffer putBuffer( ByteBuffer values ){
		ensureRemaining(values.remaining());
		buffer.put(values);
		return this;
	}

	public GrowableBuffer putChar( char value ){
		ensureRemaining(2);
		buffer.putChar(value);
		return this;
	}

	public GrowableBuffer putInt(int value){
		ensureRemaining(4);
		buffer.putInt(value);
		return this;
	}

	public GrowableBuffer putIntAt(int index, int value){
		ensureAvailable(index, 4);
		buffer.putInt(index, value);
		return this;
	}

	public GrowableBuffer putShort( short value ){
		ensureRemaining(2);
		buffer.putShort(value);
		return this;
	}

	/**
	 * Extends the limit if needed and moves on without writing; skipped bytes keep whatever the
	 * backing array holds.
	 */
	public GrowableBuffer skip(int offset){
		ensureRemaining(offset);
		ByteBuffers.advance(buffer, offset);
		return this;
	}

	/**
	 * Doubles from the current capacity (at least 1) until length fits: capacity 16 and length 40
	 * give 64. The whole backing array is copied. reset moves the old position to the mark, which
	 * is reproduced on the new buffer before the saved position is restored; without a mark reset
	 * throws and only limit and position carry over.
	 */
	void grow(int length){
		int newLength = Math.max(buffer.capacity(), 1);
		while(newLength < length){
			newLength *= 2;
		}
		ByteBuffer newBuffer = ByteBuffers.allocate(newLength);
		newBuffer.put(buffer.array(), buffer.arrayOffset(), buffer.capacity());
		int position = buffer.position();
		try{
			buffer.reset();
		}catch(IllegalStateException e){
			/* no mark set: keep only limit and position */
			newBuffer.limit(buffer.limit());
			newBuffer.position(position);
			buffer = newBuffer;
			return;
		}
		newBuffer.position(buffer.position());
		newBuffer.mark();
		newBuffer.limit(buffer.limit());
		newBuffer.position(position);
		buffer = newBuffer;
	}

	/**
	 * Replaced by grow, so a ByteBuffer taken from getBuffer earlier stops reflecting writes made
	 * after growth.
	 */
	ByteBuffer buffer;
}
