/*
 * Keeps the directory stream in a SectorBuffer as 128-byte entries, with root entry 0 describing
 * the mini stream. It reads and writes entries field by field through a shared cursor and grows
 * the stream when an index lies past its end. Open top-level children are tracked in a singly
 * linked list. Reference counting goes to the owning CompoundState, whose flush calls
 * flushChildren before the tables and flushStorage after the mini stream.
 */
package com.mirafen.io.compound;

import com.mirafen.core.ArrayFill;
import com.mirafen.core.Composite;

import java.io.IOException;

final class Directory extends Composite implements EntryContainer {
    SectorBuffer sectorBuffer;
    boolean readable, writable;
    /**
     * Offset into sectorBuffer.buffer used by the field helpers; each entry reader and writer sets
     * it first.
     */
    int cursor;

    /**
     * Prepends, so the newest child comes first.
     */
    public void addChild(DirectoryEntry child) {
        child.setNextSibling(firstChild);
        firstChild = child;
    }

    public DirectoryEntry firstChild() {
        return firstChild;
    }

    /**
     * Unlinks child and clears its next link; a child not in the list leaves the list unchanged.
     */
    public void removeChild(DirectoryEntry child) {
        if (firstChild != child) {
            DirectoryEntry previous = firstChild;
            while (previous != null) {
                DirectoryEntry sibling = previous.getNextSibling();
                if (sibling == child) {
                    previous.setNextSibling(sibling.getNextSibling());
                    sibling.setNextSibling(null);
                    return;
                }
                previous = sibling;
            }
        } else {
            firstChild = firstChild.getNextSibling();
            child.setNextSibling(null);
        }
    }

    public int retain() {
        return sectorBuffer.owner.retain();
    }

    public int release() throws IOException {
        return sectorBuffer.owner.release();
    }

    /**
     * With no directory yet, one sector is allocated from the template, and root entry 0 is
     * written with no children or siblings. Otherwise the whole existing directory chain is
     * loaded.
     */
    Directory(CompoundState owner) throws IOException {
        readable = owner.readable;
        writable = owner.writable;

        if (owner.directoryStart == CompoundState.endOfChain) {
            if (!writable) {
                throwAccessDenied();
            }
            sectorBuffer = new SectorBuffer(owner, owner.getSectorSize(), template);
            owner.directoryStart = sectorBuffer.sectors[0];

            CellSlice rootStorage = new CellSlice();
            rootStorage.name.appendString("Root Entry");
            rootStorage.type = 5;
            rootStorage.color = 1;
            rootStorage.child = -1;
            rootStorage.rightSibling = -1;
            rootStorage.leftSibling = -1;

            SectorBuffer miniStream = sectorBuffer.owner.miniStream;
            if (null == miniStream) {
                rootStorage.startSector = CompoundState.endOfChain;
                rootStorage.size = 0;
            } else {
                rootStorage.startSector = miniStream.sectors[0];
                rootStorage.size = miniStream.size;
            }
            writeEntry(0, rootStorage);
        } else {
            sectorBuffer = new SectorBuffer(owner, owner.directoryStart, owner.chainLength(owner.directoryStart) * owner.getSectorSize());
        }
    }



    private void throwAccessDenied() throws IOException {
        throw new IOException("Access denied");
    }




    void flushChildren() throws IOException {
        DirectoryEntry child = firstChild();
        while (child != null) {
            child.writeBack();
            child = child.getNextSibling();
        }
    }

    /**
     * Rewrites root entry 0 with the mini stream's first sector and size, or endOfChain and 0 when
     * there is none. The buffer is then written out if it changed.
     */
    void flushStorage() throws IOException {
        CellSlice rootStorage = readEntry(0, null);
        SectorBuffer miniStream = sectorBuffer.owner.miniStream;
        if (null == miniStream) {
            rootStorage.startSector = CompoundState.endOfChain;
            rootStorage.size = 0;
        } else {
            rootStorage.startSector = miniStream.sectors[0];
            rootStorage.size = miniStream.size;
        }
        writeEntry(0, rootStorage);
        sectorBuffer.flushIfDirty();
    }




    // Each directory entry takes 128 bytes.
    int findFreeEntry() throws IOException {
        // Reuses the first entry whose type byte is 0. If none is free, the stream grows by one
        // buffer length and the first new index is returned; for example, a full 512-byte stream
        // returns 4.
        CellSlice slice = null;
        int size;
        for (size = 0; size < sectorBuffer.size; size += 128) {
            slice = readEntry(size / 128, slice);
            if (slice.type == 0) {
                return size / 128;
            }
        }
        sectorBuffer.setSize(sectorBuffer.size + sectorBuffer.buffer.length, template);
        return size / 128;
    }

    /**
     * Layout: name as 32 UTF-16 units at 0, byte length at 64, type at 66, color at 67, left,
     * right and child at 68, 72 and 76, class ID at 80, state bits at 96, 16 skipped bytes, start
     * sector at 116 and size at 120. A non-null slice is reused instead of allocating.
     */
    CellSlice readEntry(int entryIndex, CellSlice slice) throws IOException {
        if (null == slice) {
            slice = new CellSlice();
        }
        int cursorStart = sectorBuffer.seekBuffer(entryIndex * 128L);
        cursor = cursorStart + 64;
        // The stored length counts bytes including the terminator, so 22 gives 10 characters. A
        // result over 32 is reported as corrupt.
        int nameLength = (readShort() / 2) - 1;
        if (nameLength > slice.name.buffer.length) {
            throw new IOException("Corrupt compound document");
        }
        slice.name.size = nameLength;
        cursor = cursorStart;
        for (int at = 0; at < slice.name.size; ++at) {
            slice.name.buffer[at] = readChar();
        }
        cursor = cursorStart + 66;
        slice.type = sectorBuffer.buffer[cursor++];
        slice.color = sectorBuffer.buffer[cursor++];
        slice.leftSibling = readInt();
        slice.rightSibling = readInt();
        slice.child = readInt();
        System.arraycopy(sectorBuffer.buffer, cursor, slice.clsid.bytes, 0, 16);
        cursor += 16;
        slice.stateBits = readInt();
        cursor += 16;
        slice.startSector = readInt();
        // Masked so that sizes of 2^31 bytes and more stay positive.
        slice.size = readInt() & 0xFFFFFFFFL;
        return slice;
    }

    char readChar() throws IOException {
        return (char) ((sectorBuffer.buffer[cursor++] & 0xFF) | ((sectorBuffer.buffer[cursor++] & 0xFF) <<  8));
    }

    int readInt() throws IOException {
        return (sectorBuffer.buffer[cursor++] & 0xFF)       | ((sectorBuffer.buffer[cursor++] & 0xFF) <<  8) |
               ((sectorBuffer.buffer[cursor++] & 0xFF) << 16) | ((sectorBuffer.buffer[cursor++] & 0xFF) << 24);
    }

    short readShort() throws IOException {
        return (short) ((sectorBuffer.buffer[cursor++] & 0xFF) | ((sectorBuffer.buffer[cursor++] & 0xFF) << 8));
    }

    /**
     * Grows the stream in whole sectors when the entry lies past its end; for example, entry 4 of
     * a 512-byte stream grows it to 1024. Only the first 124 bytes of the slot are written, and
     * the buffer is marked dirty for flushStorage.
     */
    void writeEntry(int entryIndex, CellSlice slice) throws IOException {
        if (!writable) {
            throwAccessDenied();
        }
        long pos = entryIndex * 128L;
        if (pos >= sectorBuffer.size) {
            long size = sectorBuffer.size;
            while (size <= pos) {
                size += sectorBuffer.owner.getSectorSize();
            }
            sectorBuffer.setSize(size, template);
        }
        cursor = sectorBuffer.seekBuffer(pos);

        int at = 0;

        // Write the name.
        while (at < slice.name.size) {
            writeChar(slice.name.buffer[at++]);
        }
        // Zero the rest of the name.
        while (at < 32) {
            writeChar((char) 0);
            ++at;
        }

        // Write the name length.
        writeShort((short) (slice.name.size * 2 + 2));
        sectorBuffer.buffer[cursor++] = slice.type;
        sectorBuffer.buffer[cursor++] = slice.color;
        writeInt(slice.leftSibling);
        writeInt(slice.rightSibling);
        writeInt(slice.child);
        System.arraycopy(slice.clsid.bytes, 0, sectorBuffer.buffer, cursor, 16);
        cursor += 16;
        writeInt(slice.stateBits);
        // The 16 bytes after the state bits are always written as zero; readEntry skips them.
        ArrayFill.fill(sectorBuffer.buffer, cursor, cursor + 16, (byte) 0);
        cursor += 16;
        writeInt(slice.startSector);
        writeInt((int)slice.size);
        sectorBuffer.markDirty();
    }

    void writeChar(char value) throws IOException {
        sectorBuffer.buffer[cursor++] = (byte) value;
        sectorBuffer.buffer[cursor++] = (byte) (value >>> 8);
    }

    void writeInt(int value) throws IOException {
        sectorBuffer.buffer[cursor++] = (byte) value;
        sectorBuffer.buffer[cursor++] = (byte) (value >>> 8);
        sectorBuffer.buffer[cursor++] = (byte) (value >>> 16);
        sectorBuffer.buffer[cursor++] = (byte) (value >>> 24);
    }

    void writeShort(short value) throws IOException {
        sectorBuffer.buffer[cursor++] = (byte) value;
        sectorBuffer.buffer[cursor++] = (byte) (value >>> 8);
    }

    /**
     * Initial bytes for new directory space. They are zero, so type 0 reads as free, except bytes
     * 68 to 79, which make left, right and child -1.
     */
    static byte[] template = new byte[128];

    static {
        for (int at = 68; at < 80; ++at) {
            template[at] = (byte) 0xFF; // Leave the left sibling, right sibling and child unset.
        }
    }

    /**
     * Head of the open-children list; null when there are none.
     */
    private DirectoryEntry firstChild = null;
}
