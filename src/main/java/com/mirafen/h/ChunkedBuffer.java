package com.mirafen.h;

import java.io.IOException;
import java.io.InputStream;

/**
 * Specifies a random access buffer that uses separate chunks to 
 * provide source and sink I/O.
 */
public class ChunkedBuffer implements ReadWriteStream {
	
	/**
	 * Creates a new empty chunked buffer.
	 */
	public ChunkedBuffer() {
		// Starts empty with a single 8192-byte chunk.
		this((byte[]) null);
	}

	/**
	 * Creates a new chunked buffer to wrap the given data.
	 */
	public ChunkedBuffer(byte[] data) {
		try {
			if (data != null) {
				// The given array becomes the only chunk without being copied, and the chunk size
				// equals its length. Any growth adds chunks of that same size.
				chunkSize = length = data.length;
				chunks = new byte[][] { data };
			} else {
				chunks = new byte[1][];
				chunkSize = 8 * 1024;
				chunks[0] = new byte[chunkSize];
			}
			chunk = chunks[0];
			chunkCount = 1;
		} catch (Throwable throwable) {
			// OutOfMemoryError
			position = 0;
		}
	}
	
	/**
	 * Creates a new chunked buffer to provide output with a delayed 
	 * write capability through the specified sink output stream.
	 */	
	public ChunkedBuffer(OutputSink sink) {
		this();
		this.sink = sink;
	}
		
	/**
	 * Creates a new chunked buffer to wrap the given data 
	 * with the specified amount of existing data, and to 
	 * then read from the given source until it is empty.
	 */	
	public ChunkedBuffer(byte[] data, int dataLength, RandomAccessInput source) throws IOException {
		this();
		// The existing data goes into the first 8 KB chunk, so dataLength must not exceed 8192.
		// Reading then continues just after it.
		byte[] b = chunk;
		length = dataLength;
		chunkOffset = dataLength;
		System.arraycopy(data, 0, b, 0, dataLength);
		readFrom(source);
	}

	/**
	 * Creates a new chunked buffer to cache the given source, which 
	 * does not support random access.
	 */	
	public ChunkedBuffer(RandomAccessInput source) throws IOException {
		this();
		// Reads the source to its end and then seeks back to 0. The source is not released here.
		readFrom(source);
	}

	/**
	 * Creates a new chunked buffer to cache the given stream.
	 */	
	public ChunkedBuffer(InputStream stream) throws IOException {
		this();
		readFrom(stream);
	}
	
	private OutputSink sink;
	/**
	 * Holds the reference count, not a read offset. It starts at 1 for the creator, and when
	 * release brings it to 0 the content is written to the sink.
	 */
	protected int position = 1;
	private byte[][] chunks;
	private int chunkCount;
	private int chunkSize;
	private int length;
	
	private int chunkIndex;
	private int chunkStart;
	private byte[] chunk;
	private int chunkOffset;
	
	@Override
	public int retain() {
		position++;
		return position;
	}

	@Override
	public int release() throws IOException {
		position--;
		if (position == 0) {
			// The only point where content reaches the sink; flush() does nothing on purpose.
			writeTo();
		}
		return position;
	}
	
	@Override
  public void flush() throws IOException {
		// Nothing to do; data is written to the sink on final release...
  }

	public void writeTo() throws IOException {
		if (sink != null) {
			for (int i = 0; i < chunkCount; i++) {
				// Only the last chunk is partial. With length 20000 and chunk size 8192 there are
				// 3 chunks, and the last one writes 20000 - 16384 = 3616 bytes.
				int len = i + 1 >= chunkCount ? length - i * chunkSize : chunkSize;
				sink.write(chunks[i], 0, len);
			}
			sink.flush();
		}
  }
	
	@Override
	public long getPosition() throws IOException {
		return chunkStart + chunkOffset;
	}
	
	@Override
	public boolean isRandomAccess() {
		return true;
	}
		
	@Override
	public long length() throws IOException {
		return length;
	}
	
	@Override
	public int read() throws IOException {
		if (chunkStart + chunkOffset >= length)
			return -1;
		// The move to the next chunk happens only when the current one is used up, so a read that
		// stops on a boundary does not allocate.
		if (chunkOffset == chunkSize) {
			chunk = chunks[++chunkIndex];
			chunkStart += chunkSize;
			chunkOffset = 0;
		}
		return chunk[chunkOffset++] & 0xff;
	}
	
	@Override
	public int read(byte[] data, int offset, int length) throws IOException {
		int copied = 0;
		int chunkMax;
		// The number of valid bytes in the current chunk; the last chunk is limited by length, not
		// by chunkSize.
		chunkMax = chunkIndex + 1 == chunkCount ? this.length - chunkStart : chunkSize;
		// Optimisation for common case where only a single chunk is used...
		if (chunkOffset + length <= chunkMax) {
			System.arraycopy(chunk, chunkOffset, data, offset, length);
			chunkOffset += length;
			return length;
		}
		while (copied < length) {
			int thisCopy = Math.min(length - copied, chunkMax - chunkOffset);
			System.arraycopy(chunk, chunkOffset, data, offset, thisCopy);
			chunkOffset += thisCopy;
			offset += thisCopy;
			copied += thisCopy;
			if (copied == length)
				break; // More efficient exit here...
			if (chunkIndex + 1 == chunkCount)
				return copied > 0 ? copied : -1;
			chunk = chunks[++chunkIndex];
			chunkStart += chunkSize;
			chunkOffset = 0;
			chunkMax = chunkIndex + 1 == chunkCount ? this.length - chunkStart : chunkSize;
		}
		return copied;
	}

	@Override
	public void seek(long position) throws IOException {
		// Seeking to position == length is allowed so writes can append. If that lands exactly on
		// a new chunk boundary, the chunk is allocated first: with length 8192, seek(8192) adds
		// chunk 1.
		if (position < 0 || position > length)
			throw new IOException();
		int pos = (int) position;
		int chunkPos = pos / chunkSize;
		if (chunkPos != chunkIndex) {
			if (chunkPos == chunkCount)
				addChunk();
			byte[][] c = chunks;
			chunkIndex = chunkPos;
			chunk = c[chunkIndex];
			chunkStart = chunkIndex * chunkSize;
		}
		chunkOffset = pos - chunkStart;
	}
	
	@Override
	public void write(byte[] data, int offset, int length) {
		// A write that crosses a chunk boundary allocates chunks as it goes. length only grows to
		// the furthest byte written, so an overwrite never shrinks it.
		if (chunkOffset + length > chunkSize) {
			int total = length;
			int copied = 0;
			while (true) {
				// Copy what we can for now...
				int thisCopy = Math.min(total - copied, chunkSize - chunkOffset);
				System.arraycopy(data, offset, chunk, chunkOffset, thisCopy);
				chunkOffset += thisCopy;
				copied += thisCopy;
				// Finished?
				if (copied == total)
					break;
				// Move to next chunk...
				offset += thisCopy;
				nextChunk();
			}
		} else {
			// Optimised case for common situation...
			System.arraycopy(data, offset, chunk, chunkOffset, length);
			chunkOffset += length;
		}
		int absOffset = chunkStart + chunkOffset; 
		if (absOffset > this.length)
			this.length = absOffset;
	}

	public void readFrom(RandomAccessInput input) throws IOException {
		int nread;
		do {
			// Each read fills the current chunk to its end before moving on. A read of zero just
			// loops, and only a negative count ends the loop. The closing seek(0) leaves the
			// buffer ready to read from the start.
			if (chunkOffset == chunkSize)
				nextChunk();
			nread = input.read(chunk, chunkOffset, chunkSize - chunkOffset);
			if (nread < 0)
				break;
			chunkOffset += nread;
			length += nread;
		} while (nread >= 0);
		seek(0);
	}
	
	public void readFrom(InputStream stream) throws IOException {
		int nread;
		do {
			if (chunkOffset == chunkSize)
				nextChunk();
			nread = stream.read(chunk, chunkOffset, chunkSize - chunkOffset);
			if (nread < 0)
				break;
			chunkOffset += nread;
			length += nread;
		} while (nread >= 0);
		seek(0);
	}
	
	public byte[] toByteArray() {
		byte[] a = new byte[length];
		for (int i = 0; i < chunkCount; i++) {
			int thisLen = i + 1 >= chunkCount ? length - i * chunkSize : chunkSize;
			System.arraycopy(chunks[i], 0, a, i * chunkSize, thisLen);
		}
		return a;
	}
	
	private void addChunk() {
		byte[][] bigger;
		// Doubles the chunk array when it is full. A slot that already holds an array is reused
		// rather than reallocated.
		if (chunkCount == chunks.length) {
			bigger = new byte[2 * chunkCount][];
			System.arraycopy(chunks, 0, bigger, 0, chunkCount);
			chunks = bigger;
		}
		if (chunks[chunkCount] == null)
			chunks[chunkCount] = new byte[chunkSize];
		chunkCount++;
	}
	
	private void nextChunk() {
		int nextChunk = chunkIndex + 1;
		if (nextChunk == chunkCount)
			addChunk();
		byte[][] c = chunks;
		chunkIndex = nextChunk;
		chunk = c[chunkIndex];
		chunkStart += chunkSize;
		chunkOffset = 0;
	}

}
