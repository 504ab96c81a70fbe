/*
 * Exposes a type-2 directory entry as a seekable byte stream in one of two modes. An entry smaller
 * than owner.miniStreamCutoff is held whole in memoryBuffer and persisted through mini sectors
 * listed in sectorTable. A larger entry is accessed through a SectorBuffer, with position relative
 * to the chain's current buffer. A write that reaches the cutoff converts memory mode to chain
 * mode through spillToChain. writeBack converts a chain below the cutoff back to memory mode and
 * records start sector and size in the directory entry. The constructor registers with and retains
 * its container, and release undoes both.
 */
package com.mirafen.io.compound;

import com.mirafen.core.Composite;
import com.mirafen.h.ReadWriteStream;

import java.io.IOException;

/**
 * Handles Reading/Writing and Seeking off Streams
 *  Once a file has been opened in Writable/Readable mode a
 *  Stream Object is created to access the stream data
 *  and write back into the Storage directory
 *
 */
final class StorageStream extends Composite implements DirectoryEntry, ReadWriteStream {
    /**
     * Set from the constructor's readOnly argument and checked by both read methods.
     */
    boolean readable; //Read and Write access to stream
    boolean writable; //
    boolean inMemory;//In-memory Sector flag
    /**
     * Logical length in memory mode; memoryBuffer is sized to the cutoff, so it never grows.
     */
    int memorySize;//Size if stream is buffered
    byte[] memoryBuffer;
    /**
     * Mini sector numbers backing the in-memory data, or null when none are allocated.
     */
    int[] sectorTable;
    SectorBuffer chain;
    /**
     * In memory mode this is an absolute offset. In chain mode it is an offset into chain.buffer,
     * so the absolute position is chain.bufferStart plus position.
     */
    int position;
    CompoundState owner;
    Directory header;
    int entryIndex;
    CellSlice entry;//Directory entry of this stream
    EntryContainer storageOwner;
    DirectoryEntry nextSibling;
    /**
     * Starts at 1 for the opener; retain and release adjust it.
     */
    int refCount = 1;

    

    /**
     * Extended constructor
     *
     */
    StorageStream(EntryContainer storageOwner, CompoundState file, int headersIndex, boolean readOnly, boolean writeEnabled) throws IOException {

                // Registers and retains before the try block, so abortOpen can undo both if
                // validation or loading fails.
                this.storageOwner = storageOwner;
                storageOwner.retain();
	this.storageOwner .addChild(this);
    	try {
	    readable = readOnly;
	    writable = writeEnabled;
            owner = file;
            header = owner.directory;
            entryIndex = headersIndex;

            entry = header.readEntry(entryIndex, entry);
            if(entry.type != 2) {
	    	throwNotStream();
            }
            if(entry.size < 0) {
	    	throwInvalidSize();
            }
            // The comparison is strict, so an entry exactly at the cutoff size is opened in chain
            // mode.
            inMemory = entry.size < owner.miniStreamCutoff;
    	    if(inMemory) {
	    	memorySize = (int)entry.size;
                memoryBuffer = new byte[owner.miniStreamCutoff];
	    	if(entry.startSector >= 0) {
                    sectorTable = owner.readMiniChain(entry.startSector,
                    		(owner.miniSectorsFor(entry.size)));

	        	for(int i = 0; i < sectorTable.length && sectorTable[i] >= 0; i++) {
	        	    // Keeps every mini sector copy inside memoryBuffer. For example, with 64-byte
	        	    // mini sectors and a 4096-byte buffer, the 65th sector would end at 4160 and
	        	    // is rejected.
	        	    if((long)(i + 1) * owner.miniSectorSize > memoryBuffer.length) {
	        	    	throwInvalidSize();
	        	    }
	        	    owner.readMiniSector(sectorTable[i], memoryBuffer, i * owner.miniSectorSize);
	        	}
	    	}
	    } else {
	    	if(entry.startSector >= 0) {
	    	    chain = new SectorBuffer(owner, entry.startSector , entry.size);
	    	} else {
	    	    // An entry without a start sector gets a fresh, empty chain.
	    	    chain = new SectorBuffer(owner, 0L);
	    	}
            }
	    // A non-readable stream starts at its end, so writes append.
	    seek(readable ? 0 : length());
	} catch (RuntimeException ex) {
		abortOpen();
		throw ex;
	} catch (IOException ex) {
		abortOpen();
		throw ex;
	}
    }

    private void abortOpen() throws IOException {
	refCount = 0;
	storageOwner.removeChild(this);
	storageOwner.release();
    }

    /**
     * Query if stream positions can be moved
     *
     *@return true if the stream positions can be changed
     */
    @Override
    public boolean isRandomAccess() {
        return true;
    }

    @Override
    public DirectoryEntry getNextSibling() {
        return nextSibling;
    }

    @Override
    public DirectoryEntry setNextSibling(DirectoryEntry node) {
        DirectoryEntry next = nextSibling;
        nextSibling = node;
        return next;
    }

    @Override
    public int getStartSector() {
        return entryIndex;
    }

    @Override
    public int retain() {
        return ++refCount;
    }

    /**
     * When a copy exhausts the buffer and the chain holds more data, this loads the next sector
     * and resets position to 0. For example, with 512-byte sectors, position 500 plus 12 reaches
     * 512, and with size 800 the buffer moves to sector 1. At the chain's end position stays at
     * buffer.length.
     */
    private void advancePosition(int newPosition) throws IOException {
	if ((position += newPosition) == chain.buffer.length &&
     		chain.bufferEnd < chain.size) {
      		position = chain.seekToBufferEnd();
    	}
    }

    @Override
    public int release() throws IOException {

        // Teardown happens only when the last reference goes; a writable stream flushes the file
        // first.
        if(--refCount == 0) {
	    if(writable) {
                flush();
	    }
            storageOwner.removeChild(this);
            memoryBuffer = null;
            sectorTable = null;
            chain = null;
            owner = null;
            header = null;
            storageOwner .removeChild(this);
            storageOwner .release();
            storageOwner = null;
        }
        return refCount;
    }

    /**
     * Get Length of the stream in bytes
     */
    @Override
    public long length() throws IOException {
	return inMemory ? memorySize : chain.size;
    }

    /**
     * Read 4-byte little endian binary from the stream
     *
     * @return 4-byte binary mapped to an int value
     */
    @Override
    public int read() throws IOException {
        int result = 0;
        if(!readable) throwAccessDenied();
        if(inMemory) {
	    if(position + 4 > memorySize) {
	    	throwReadPastEnd();
	    }
            // Assembles the value little-endian: bytes 01 02 03 04 yield 0x04030201.
            result = (memoryBuffer[position++] & 0xFF) |
            	((memoryBuffer[position++] & 0xFF) << 0x08) |
            	((memoryBuffer[position++] & 0xFF) << 0x10) |
            	((memoryBuffer[position++] & 0xFF) << 0x18);
        } else {
	    // Nothing is buffered yet, so this loads the first sector lazily.
	    if (chain.bufferStart < 0) {
	    	position = chain.seekBuffer(0L);
            }
            if (position + chain.bufferStart + 4L > chain.size) {
                throwReadPastEnd();
            }
	    //fast path if position is not incremented towards buffer end
	    //else boundary crossing is checked for each byte
            if(position < chain.buffer.length - 4) {
        		result = (chain.buffer[position++] & 0xFF) |
        			((chain.buffer[position++] & 0xFF) << 8) |
        			((chain.buffer[position++] & 0xFF) << 16) |
        			((chain.buffer[position++] & 0xFF) << 24);
          		//seek if position is at end of buffer
          		if (position == chain.buffer.length) {
            		position = chain.seekToBufferEnd();
          		}
        	} else {
          		// Near the sector's end each byte is taken separately, so the value can span two
          		// sectors.
          		int shift = 0;
          		for (int i = 0; i < 4; ++i) {
			    result |= (chain.buffer[position++] & 0xFF) << shift;
			    shift += 8;
            		if (position == chain.buffer.length) {
              			position = chain.seekToBufferEnd();
            		}
          		}
			
        	}
		
        }
        return result;
    }

    /**
     * Read a Data Chunk from the Stream
     *
     *@param destBuffer Destination Buffer
     *@param offset Offset into destBuffer
     *@param count Amount of Bytes to read {Note if count exceeds remaining Bytes in stream, read operation
     * only copies available amount of bytes}
     *
     *@Return Actual read amount of bytes
     */
    @Override
    public int read(byte[] destBuffer, int offset, int count) throws IOException {
        if(!readable) {
	    throwAccessDenied();
	}
        if(inMemory) {
	    if(position + count > memorySize) {
	    	// The count is clamped to the bytes remaining, and the clamped count is returned.
	    	count = memorySize - position;
	    }
            System.arraycopy(memoryBuffer, position, destBuffer, offset, count);
            position += count;
        } else {
	    if (chain.bufferStart < 0) {
	    	position = chain.seekBuffer(0L);
            }

    	    if(position + chain.bufferStart + count > chain.size) {
	    	count = (int)(chain.size - chain.bufferStart - position);
	    }
        //fast path
	    if (position + count <= chain.buffer.length) {
	    	System.arraycopy(chain.buffer, position, destBuffer, offset, count);
	    	advancePosition(count);
	    } else {
       		int countLeft = count;
       		int current = 0;
       		do {
               	current = countLeft;
         		if (current > chain.buffer.length - position) {
            		current = chain.buffer.length - position;
         		}
				System.arraycopy(chain.buffer, position, destBuffer, offset, current);
         		countLeft -= current;
         		offset += current;
         		advancePosition(current);
       		} while (countLeft > 0);
     	}
        }
        return count;
    }

    /**
     * Write to Stream
     *
     * Expands if necessary
     *
     *@param sourceBuffer Source from which write operation copies its data
     *@param offset Offset into the source buffer
     *@param count Amount of Bytes to write into stream
     */
    @Override
    public void write(byte[] sourceBuffer, int offset, int count) throws IOException {
    	if(!writable) {
	    throwAccessDenied();
	}

        if(inMemory) {
	    // Data stays in memory only while its end is below the cutoff. With a cutoff of 4096,
	    // writing 96 bytes at 4000 reaches 4096, so the stream spills to a chain.
	    if(position + count < owner.miniStreamCutoff) {
	    	if(position + count > memorySize) {
	    	    memorySize = position + count;
	    	}
                System.arraycopy(sourceBuffer, offset, memoryBuffer, position, count);
                position += count;
	    	return;
            } else {
		    //Expand to normal stream
		    spillToChain();
	 	}
	}
	
        boolean zeroBuffer = false;

        if (chain.bufferStart < 0) {
    		// With no buffer loaded, a chain-mode write begins at the chain's end.
    		position = chain.seekBuffer(chain.size);
        }

        if (position + chain.bufferStart + count > chain.size) {
            // True when the current buffer already reaches past the old size, so it is the last
            // sector. Sectors reached after it are newly allocated and are zero-filled rather than
            // read.
            zeroBuffer = chain.bufferEnd > chain.size;
            chain.resize(position + chain.bufferStart + count);
    	}


        //Fast path if the data fits into the current buffer
        if (position + count <= chain.buffer.length) {

            System.arraycopy(sourceBuffer, offset, chain.buffer, position, count);
		    chain.markDirty();
		    position += count;
            //Seek to next buffer at end of buffer
		    if (position == chain.buffer.length) {
      	        position = zeroBuffer ? chain.seekToBufferEndZeroed() : chain.seekToBufferEnd();
            }
    	} else {
    		int countLeft = count;
       		int current;
       		do {
         		current = countLeft;
         		if (current > chain.buffer.length - position) {
           			current = chain.buffer.length - position;
         		}
           		System.arraycopy(sourceBuffer,offset, chain.buffer, position, current)    ;
         		chain.markDirty();
         		countLeft -= current;
         		offset += current;
         		position += current;
         		if (position == chain.buffer.length) {
      	    		position = zeroBuffer ? chain.seekToBufferEndZeroed() : chain.seekToBufferEnd();
         		}
       		} while (countLeft > 0);
     	}
    }

    /*
     * Seek into the stream
     */
    @Override
    public void seek(long offset) throws IOException {
        if(inMemory) {
            if(offset > memorySize) {
                throwSeekPastEnd();
            }
            position = (int)offset;
        } else {
            if(offset > chain.size) throwSeekPastEnd();
            // Translates the absolute offset into a buffered sector and an offset within it.
            position = chain.seekBuffer(offset);
        }
    }

    @Override
    public long getPosition() throws IOException {
  	if (inMemory) return position;
  	if (chain.bufferStart < 0) {
    	    position = chain.seekBuffer(0L);
  	}
  	// Converts the buffer-relative position back to an absolute offset.
  	return chain.bufferStart + position;
    }
    
    @Override
    public void flush() throws IOException {
        if(!writable) {
            throwAccessDenied();
        }
        owner.flush();
    }

    @Override
    public void writeBack() throws IOException {
        if(writable) {
            entry = header.readEntry(entryIndex, entry);
	
	    if(!inMemory) {
		// Chain data at or above the cutoff keeps its sectors; smaller data is moved into memory
		// and stored as mini sectors.
		if(chain.size >= owner.miniStreamCutoff) {
		    chain.flushIfDirty();
		    entry.startSector = chain.sectors[0];
		    entry.size = chain.size;
		} else {
		    loadIntoMemory();
		}
    	    }
    	    if(inMemory) {
	    	if(memorySize == 0) {
	            if(sectorTable != null) {
		    	owner.freeMiniChain(sectorTable[0]);
		    	sectorTable = null;
	            }
		    // An empty stream frees its mini chain and records endOfChain with size 0.
		    entry.startSector = owner.endOfChain;
		    entry.size = 0;
	    	} else {
		    int i;
		    int currentSectorCount;

		    currentSectorCount = owner.miniSectorsFor((long)memorySize);

	            if(sectorTable == null) {
		    	sectorTable = owner.allocateMiniChain(currentSectorCount);
	            } else {
		    	// Reuses the existing mini chain, resized to the new sector count.
		    	sectorTable = owner.allocateMiniAt(sectorTable, currentSectorCount);
	            }

		    for(i = 0; i < currentSectorCount; i++) {
		    	owner.writeMiniSector(sectorTable[i], memoryBuffer,
		    		i * owner.miniSectorSize);
		    }
		    entry.startSector = sectorTable[0];
		    entry.size = memorySize;
	    	}
	    }			
            header.writeEntry(entryIndex, entry);
        }
    }


    private void throwNotStream() throws IOException {
        throw new IOException("Not a stream");
    }


    private void throwSeekPastEnd() throws IOException {
        throw new IOException("Seek past end");
    }

    private void throwReadPastEnd() throws IOException {
	throw new IOException("Read past end");
    }

    private void throwInvalidSize() throws IOException {
	throw new IOException("Invalid stream size");
    }


    /**
     * Throws exception to indicate access is denied
     */
    private void throwAccessDenied() throws IOException {
        throw new IOException("Access denied");
    }

    private void loadIntoMemory() throws IOException{
	if(memoryBuffer == null) {
	    memoryBuffer = new byte[owner.miniStreamCutoff];
	}
	// Saves the position and reads the whole chain while still in chain mode; the switch to memory
	// mode comes only afterwards. The size cast is exact because this path runs only below the
	// cutoff.
	long posOrg = getPosition();
	seek(0);
	//Load the whole stream into memory mode
	memorySize = (int)chain.size;
    	read(memoryBuffer, 0, memorySize);
	inMemory = true;
	
	owner.freeChain(chain.sectors[0]);
	chain = null;
	// Restores the position, now treated as an offset into memoryBuffer.
	seek(posOrg);
    }

    private void spillToChain() throws IOException {
    	long posOrg;
    	chain = new SectorBuffer(owner, memorySize);
    	// Read while inMemory is still true, so this is the absolute memory offset.
    	posOrg = getPosition();
        position = chain.seekNewBuffer(0L);
        inMemory = false;
        
        if(sectorTable != null) {
            owner.freeMiniChain(sectorTable[0]);
            sectorTable = null;
        }
        
        // Replays the memory contents through the chain path and then restores the original
        // position, so the interrupted write continues at the right offset.
        write(memoryBuffer, 0, memorySize);
        memorySize = 0;//Invalidate
        seek(posOrg);
    }

}
