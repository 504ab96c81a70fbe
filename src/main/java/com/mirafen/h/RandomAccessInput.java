package com.mirafen.h;

import java.io.IOException;

/** 
 * Specifies an input source, which might not be seekable.
 */
public interface RandomAccessInput extends RefCounted {

	int read() throws IOException;

	int read(byte[] data, int offset, int length) throws IOException;
	
	long getPosition() throws IOException;

	/**
	 * When false, seek() and length() may throw IOException.
	 */
	boolean isRandomAccess();

	long length() throws IOException;
	
	void seek(long position) throws IOException;

}
