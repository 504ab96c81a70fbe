/*
 * Decodes bytes from a RandomAccessInput into characters, using a TextCodec chosen by code page.
 * setSource must run before readChar, because it installs the source and the decoder and then
 * rewinds. Bytes are read in blocks of up to 1024 and decoded into a reusable TextBuffer, and
 * readChar drains that buffer before it reads another block.
 */
package com.mirafen.h;

import com.mirafen.core.TextBuffer;
import com.mirafen.core.TextCodec;

import java.io.IOException;

public class DecodingCharSource extends CharSource {
	
	TextCodec decoder;
	byte[] byteBuffer = new byte[1024];
	TextBuffer charBuffer = new TextBuffer();
	int charIndex;
	RandomAccessInput source;
	
	@Override
	public char readChar() {
		// Characters already in the buffer are served first, and only an empty buffer leads to
		// another block read.
		if (charIndex < charBuffer.size)
			return charBuffer.buffer[charIndex++];
		
		int n;
		for (;;) {
			try {
				n = source.read(byteBuffer, 0, byteBuffer.length);
				// End of input and any read failure both give char 0, which a caller sees as the
				// end.
				if (n < 0)
					return 0;
				// A read of zero bytes is retried rather than treated as the end.
				if (n <= 0)
					continue;
			} catch (Exception e) {
				return 0;
			}
			break;
		}
		// Each block replaces what the buffer held, and if decoding gave no characters, 0 is
		// returned.
		decoder.decodeWithReplacement(charBuffer, byteBuffer, 0, n);
		
		charIndex = 0;
		return charIndex < charBuffer.size ? charBuffer.buffer[charIndex++] : 0;
	}
	
	@Override
	public void reset() throws Exception {
		source.seek(0);
		charBuffer.size = 0;
		charIndex = 0;
	}
	
	public void setSource(RandomAccessInput source, short codePage) throws Exception {
		if (this.source != null)
			this.source.release();
		this.decoder = TextCodec.forCodePage(codePage);
		// A source that can't seek is cached in a ChunkedBuffer so that reset can seek to 0, while
		// a seekable one is shared and retained.
		if (source.isRandomAccess()) {
			this.source = source;
			this.source.retain();
		} else {
			this.source = new ChunkedBuffer(source);
		}
		reset();
	}
	
	protected int refCount = 1;
	
	@Override
	public int retain() {
		refCount++;
		return refCount;
	}

	@Override
	public int release() throws IOException {
		refCount--;
		// The source is released once, when the last reference to this object goes.
		if (refCount == 0 && source != null) {
			source.release();
			source = null;
		}
		return refCount;
	}	
	
}
