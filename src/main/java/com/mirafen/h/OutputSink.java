/*
 * Declares a reference-counted byte sink with position, length and seek. NonSeekableOutput throws
 * from length and seek.
 */
package com.mirafen.h;

import java.io.IOException;

public interface OutputSink extends RefCounted {

	void flush() throws IOException;

	void write(byte[] data, int offset, int length) throws IOException;
	
	long getPosition() throws IOException;
	
	boolean isRandomAccess();
	
	long length() throws IOException;

	void seek(long position) throws IOException;
	
}
