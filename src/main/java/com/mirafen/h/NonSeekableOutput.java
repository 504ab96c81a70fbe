/*
 * Adapts an OutputStream to OutputSink for writing forward only. seek and length always throw, and
 * position is the total of the byte counts passed to write.
 */
package com.mirafen.h;

import java.io.IOException;
import java.io.OutputStream;

public class NonSeekableOutput implements OutputSink {

	public NonSeekableOutput(OutputStream stream) {
		this.stream = stream;
	}
	
	private OutputStream stream;
	private long position = 0;
	protected int refCount = 1;
	
	public void flush() throws IOException {
		stream.flush();
	}
	
	public long getPosition() throws IOException {
		return position;
	}

	@Override
	public boolean isRandomAccess() {
		return false;
	}

	@Override
	public long length() throws IOException {
		throw new IOException();
	}

	@Override
	public void write(byte[] data, int offset, int length) throws IOException {
		stream.write(data, offset, length);
		position += length;
	}

	@Override
	public void seek(long position) throws IOException {
		throw new IOException();
	}
	
	@Override
	public int retain() {
		refCount++;
		return refCount;
	}

	@Override
	public int release() throws IOException {
		refCount--;
		// When the count reaches zero, the stream is flushed but not closed.
		if (refCount == 0)
			flush();
		return refCount;
	}
	
}
