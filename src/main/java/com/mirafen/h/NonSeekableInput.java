/*
 * Adapts an InputStream to RandomAccessInput for reading forward only. seek and length always
 * throw, and position counts the bytes consumed. Reference counting closes the stream when the
 * count reaches zero, unless closeOnRelease is false.
 */
package com.mirafen.h;

import java.io.IOException;
import java.io.InputStream;

public class NonSeekableInput implements RandomAccessInput {

	public NonSeekableInput(InputStream stream) {
		this(stream, true);
	}
		
	public NonSeekableInput(InputStream stream, boolean closeOnRelease) {
		this.stream = stream;
		this.closeOnRelease = closeOnRelease;
	}
	
	private InputStream stream;
	private boolean closeOnRelease;
	private long position = 0;
	protected int refCount = 1;
	
	@Override
	public boolean isRandomAccess() {
		return false;
	}
	
	@Override
	public long length() throws IOException {
		throw new IOException();
	}

	@Override
	public int read() throws IOException {
		int b = stream.read();
		if (b >= 0)
			position++;
		return b;
	}

	@Override
	public int read(byte[] data, int offset, int length) throws IOException {
		int thisRead, totalRead = 0;
		// Reading continues until the request is filled or the stream ends, so a short count means
		// the end was reached. -1 is returned only when nothing was read.
		while (totalRead < length) {
			thisRead = stream.read(data, offset + totalRead, length - totalRead);
			if (thisRead < 0) {
				int retval = totalRead > 0 ? totalRead : -1;
				position += totalRead;
				return retval;
			}
			totalRead += thisRead;
		}
		position += totalRead;
		return totalRead;
	}
		
	@Override
	public void seek(long position) throws IOException {
		throw new IOException();
	}
	
	@Override
	public long getPosition() throws IOException {
		return position;
	}

	@Override
	public int retain() {
		refCount++;
		return refCount;
	}

	@Override
	public int release() throws IOException {
		refCount--;
		// When closeOnRelease is false, the caller keeps ownership of the stream.
		if (refCount == 0 && closeOnRelease)
			stream.close();
		return refCount;
	}
	
}
