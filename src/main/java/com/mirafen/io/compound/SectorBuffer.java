/*
 * Caches one sector of a sector chain at a time in a byte array, so callers can read and modify
 * the chain by byte position. The seek methods map a position to a sector index and an offset
 * within buffer. Before switching sectors they write back the previous sector if it was marked
 * dirty. Callers edit buffer directly and must call markDirty, so the change is written on the
 * next sector switch or by flushIfDirty. setSize reallocates the chain through the owner and then
 * repositions or drops the buffer.
 */
package com.mirafen.io.compound;

import com.mirafen.core.ArrayFill;
import com.mirafen.core.Composite;

import java.io.IOException;

/**
 * Provides direct access to the sectors of a chain
 *
 * Can be used to read or write any sector
 * Supports resizing the chain
 *
 */
final class SectorBuffer extends Composite {

	/**
	 * Sector numbers of the chain
	 */
	int[] sectors;
	
	/**
	 * Index within the chain of the sector currently buffered
	 */
	int bufferSector;
	
	/**
	 * Chain byte offset of buffer's first byte; -1 here and in bufferEnd means nothing is
	 * buffered, so every seek misses and loads a sector.
	 */
	long bufferStart;
	
	long bufferEnd;
	
	byte[] buffer;
	
	/**
	 * If set, the sector has been modified and must be
	 * written back
	 */
	boolean dirty = false;
	
	/**
	 * Logical length in bytes, which can be shorter than the sectors it occupies.
	 */
	long size;

	CompoundState owner;

	boolean storageWritable;

	/**
	 * Both flags copy owner.writable; bufferWritable gates markDirty, writeBuffer and setSize.
	 */
	boolean bufferWritable;
	
	private SectorBuffer(CompoundState owner) {
		this.owner = owner;
		storageWritable = owner.writable;
		bufferWritable = owner.writable;
	}

    /**
     * Construct accessor for a specified chain
     */
	SectorBuffer(CompoundState owner, int chainStart, long chainLength) throws IOException {
		this(owner);
		size = chainLength;
		sectors = this.owner.readChain(chainStart, owner.sectorsFor(size));
		buffer = new byte[this.owner.getSectorSize()];
		bufferEnd = -1;
		bufferStart = -1;
		bufferSector = -1;		
	}

    /*
     * Construct accessor with specified length
     */
	SectorBuffer(CompoundState owner, long requestedSize) throws IOException {
		this(owner, requestedSize, null);
	}


	/*
	 * Construct accessor for new chain
	 * 
	 * Copy data into the new chain if specified
	 */
	SectorBuffer(CompoundState owner, long requestedSize, byte[] copyData) throws IOException {
		this(owner);
		if(!bufferWritable) denyAccess();
		size = requestedSize;
		sectors = this.owner.allocateChain((requestedSize != 0 ? owner.sectorsFor(requestedSize) : 1), copyData);
		buffer = new byte[this.owner.getSectorSize()];
		bufferEnd = -1;
		bufferStart = -1;
		bufferSector = -1;
	}

	private void denyAccess() throws IOException {
		throw new IOException("Access denied");
	}

	
	private void throwSeekPastEnd() throws IOException{
		throw new IOException("Seek past end");
	}

	int seekToBufferEnd() throws IOException {
		return seekBuffer(bufferEnd);
	}

	int seekToBufferEndZeroed() throws IOException {
           return seekNewBuffer(bufferEnd);
        }

	int seekBuffer(long position) throws IOException {
		if(bufferStart > position || bufferEnd <= position) {
			if (position > size) {
				throwSeekPastEnd();
			}
			if (dirty) writeBuffer();
			// With 512-byte sectors and position 1300, this picks sector index 2, sets bufferStart
			// to 1024 and returns 276.
			bufferSector = (int)(position / buffer.length);
			owner.readSector(sectors[bufferSector], buffer);
			bufferStart = (long)bufferSector * buffer.length;
			bufferEnd = bufferStart + buffer.length;
		}
		return (int)(position - bufferStart);
	}

	int seekNewBuffer(long position) throws IOException {
		if(bufferStart > position || bufferEnd <= position) {
			if (position > size) {
				throwSeekPastEnd();
			}
			if (dirty) writeBuffer();
			bufferSector = (int)(position / buffer.length);
			// Zero-fills instead of reading, for sectors whose stored bytes lie past the data and
			// must read as zeros.
			ArrayFill.fill(buffer, (byte)0);
			bufferStart = (long)bufferSector * buffer.length;
			bufferEnd = bufferStart + buffer.length;
		}
		return (int)(position - bufferStart);
	}
					
	void flushIfDirty() throws IOException {
		if (dirty && bufferSector >= 0) {
			writeBuffer();
		}
	}

	void writeBuffer() throws IOException {
		if(!bufferWritable) denyAccess();
		owner.writeSector(sectors[bufferSector], buffer);
		dirty = false;
	}

    int resize(long newLength) throws IOException {
		return setSize(newLength, null);
	}
	
	void markDirty() throws IOException {
		if(!bufferWritable) denyAccess();
		dirty = true;
	}

	int setSize(long newLength, byte[] copyData) throws IOException {
		int oldBufferEnd = -1;
		if(!bufferWritable) denyAccess();
		// A zero length still keeps one sector allocated.
		sectors = owner.allocateAt(sectors, (newLength != 0 ? 
			owner.sectorsFor(newLength) : 1), copyData);
		if (newLength > size) {
			//Ensure that the old last sector is buffered
			int oldLastSector = owner.sectorsFor(size + 1) - 1;
			if (bufferSector != oldLastSector) {
				if (dirty && bufferSector >= 0) writeBuffer();
				bufferSector = oldLastSector;
				bufferStart = (long) bufferSector * buffer.length;
				bufferEnd = bufferStart + buffer.length;
				dirty = false;
				// Counts the old bytes already in that sector: if it starts at 512 and size is
				// 1000, 488 bytes are read back. A value of 0 means the sector starts at the old
				// end, so it is zero-filled instead.
				oldBufferEnd = (int) (size - bufferStart);
				if (oldBufferEnd != 0) {
					owner.readSector(sectors[bufferSector], buffer);
				} else {
					ArrayFill.fill(buffer, (byte)0);
				}
			}
		} else {
			// Shrinking discards the buffer; a dirty one is written only while its sector number
			// is not -1.
			if (dirty && bufferSector >= 0 && sectors[bufferSector] != -1) writeBuffer();
			bufferStart = bufferEnd = -1;
			bufferSector = -1;
			dirty = false;
		}
		size = newLength;
		// Stays -1 unless growth moved the buffer to the old last sector.
		return oldBufferEnd;
	}
}
