/*
 * Serves the characters of a fixed string in order and returns char 0 past the end, while reset
 * rewinds to the start.
 */
package com.mirafen.h;

import java.io.IOException;

public class StringCharSource extends CharSource {
	
	public StringCharSource(String text) {
		this.text = text;
		index = 0;
		length = text.length();
	}

	private String text;
	private int index;
	private int length;
	
	@Override
	public char readChar() {
		return index < length ? text.charAt(index++) : 0;
	}
	
	@Override
	public void reset() {
		index = 0;
	}
	
	protected int refCount = 1;
	
	@Override
	public int retain() {
		refCount++;
		return refCount;
	}

	@Override
	public int release() throws IOException {
		// No resource is held, so release only lowers the count.
		refCount--;
		return refCount;
	}
	
}
