/*
 * Holds the shared state of one open compound document: header fields, the fat and mini fat
 * tables, the difat that locates fat sectors, and the directory and mini stream. The constructor
 * either writes a fresh header and fat or parses them from input, then opens the directory and
 * takes the mini stream's location from root entry 0. Storage code allocates, reads and frees
 * sector chains through it, and the tables stay in memory until flush rewrites them. A reference
 * count decides when release triggers that flush.
 */
package com.mirafen.io.compound;

import com.mirafen.core.ArrayFill;
import com.mirafen.core.Composite;
import com.mirafen.core.Guid;
import com.mirafen.h.OutputSink;
import com.mirafen.h.RandomAccessInput;

import java.io.IOException;

final class CompoundState extends Composite {
    Guid classId;

    RandomAccessInput input;
    OutputSink output;
    int mode;
    boolean readable;
    boolean writable;

    /**
     * Base-2 log of the sector size; load accepts only 9 or 12, giving 512 or 4096 bytes.
     */
    short sectorShift;
    int sectorSize;
    int[] fat;              // -1 free, -2 end of chain, -3 fat sector, -4 difat sector.
    int fatSectorCount;
    int fatEntriesPerSector;
    /**
     * Fat sector numbers in fat order. The first 109 sit in the header, the rest in difat sectors,
     * and -1 marks a slot with no fat sector yet.
     */
    int[] difat;
    /**
     * First difat sector, or endOfChain while the header slots suffice.
     */
    int firstDifat;
    int difatSectorCount;
    int[] difatSectors;    // Sectors holding the difat.
    /**
     * One less than fatEntriesPerSector, because the last int of each difat sector links to the
     * next difat sector.
     */
    int difatPerSector;
    short miniSectorShift;
    int miniSectorSize;
    int miniStreamCutoff;
    /**
     * Mini sector links, coded like fat; null until a mini fat sector exists.
     */
    int[] miniFat;
    /**
     * Fat chain of the sectors holding the mini fat, in order. Its first entry is written to the
     * header as the mini fat start.
     */
    int[] miniFatSectors;
    int miniFatSectorCount;

    /**
     * Mini stream contents, located by root entry 0. It is null while that entry holds no data,
     * and allocateMiniSector creates it on demand.
     */
    SectorBuffer miniStream;
    Directory directory;
    int directoryStart;

    /**
     * Shared serialization buffer for the header, fat, difat and mini fat sectors, with bufferPos
     * as its offset. Each writer resets bufferPos, so their uses must not interleave.
     */
    byte[] scratch;
    int bufferPos;
    /**
     * One sector of zeros, appended to pad the output up to a sector being sought.
     */
    byte[] zeroBlock;

    // Sector allocation cursors.
    int fatCursor;          // Cursor for the fat.
    /**
     * Both cursors hold the table index where the next free-entry search starts. That is just past
     * the last allocation, wrapping to 0 at the table's end.
     */
    int miniFatCursor;      // Cursor for the mini fat.

    static final int endOfChain = -2;   // Marks the end of a sector chain.

    /**
     * Starts at one for the creator. release flushes when it reaches zero, and a failed
     * constructor sets it to zero.
     */
    private int refCount = 1;
    /**
     * Set while flush runs, so a nested call returns without writing again.
     */
    private boolean flushing = false;


    private static final byte[] SIGNATURE = {(byte)0xD0, (byte)0xCF, (byte)0x11, (byte)0xE0,
                                             (byte)0xA1, (byte)0xB1, (byte)0x1A, (byte)0xE1};

    CompoundState(RandomAccessInput input, OutputSink output, int mode) throws IOException {
        try {
            this.input = input;
            this.output = output;
            this.mode = mode;

            final int MODE_WRITE_ONLY = 0x1;
            final int MODE_ANY_WRITE = 0x3;
            final int MODE_TRANSACTED = 0x10;
            final int MODE_CREATE = 0x1000;

            // Example: mode 0x1012 gives readable (0x1 clear), writable (0x2 set), transacted
            // (0x10 set) and new (0x1000 set). Without 0x10 the open fails.
            readable = (this.mode & MODE_WRITE_ONLY) == 0;
            writable = (this.mode & MODE_ANY_WRITE) != 0;
            if ((this.mode & MODE_TRANSACTED) == 0) {
                throwUnsupported();
            }

            fatCursor = 0;
            miniFatCursor = 0;

            if ((mode & MODE_CREATE) != 0) {
                initNew();
            } else {
                load();
            }

            // Built after the header fields so it can use directoryStart and the sector size. In
            // create mode it allocates the first directory sector and writes root entry 0.
            directory = new Directory(this);

            // Prepare the mini stream.
            CellSlice root = directory.readEntry(0, null);
            if (root.startSector == endOfChain || root.size == 0) {
                miniStream = null;
            } else {
                miniStream = new SectorBuffer(this, root.startSector, root.size);
            }
        } catch (IOException ex) {
            // A failed constructor holds no reference; the exception still reaches the caller.
            refCount = 0;
            throw ex;
        }
    }

    public int retain() {
        return ++refCount;
    }

    /**
     * Flushes only when the last reference goes and the document is writable; a read-only document
     * is just dropped.
     */
    public int release() throws IOException {
        if (--refCount == 0 && writable) {
            flush();
        }
        return refCount;
    }

    int getSectorSize() {
        return sectorSize;
    }

    /**
     * Writes everything held in memory, in this order: children, header, extra difat sectors, fat
     * sectors, mini fat sectors, mini stream and directory. It then pads the file past its last
     * used sector.
     */
    void flush() throws IOException {
        if (flushing) {
            flushing = false;
            return;
        }
        flushing = true;

        try {
            if (!writable) {
                throwAccessDenied();
            }

            // Children go first so the header and tables written after them include any sectors
            // that step allocates.
            directory.flushChildren();
            writeHeader();

            // The header holds difat entries 0 to 108. Each difat sector carries the next
            // difatPerSector entries, then the number of the following difat sector, or endOfChain
            // after the last one.
            int difatAt = 109;
            for (int at = 0; at < difatSectorCount; ++at) {
                bufferPos = 0;
                for (int sectorAt = 0; sectorAt < difatPerSector; ++sectorAt) {
                    writeInt(difat[difatAt++]);
                }
                writeInt((at != difatSectorCount - 1) ? difatSectors[at + 1] : endOfChain);
                writeSector(difatSectors[at], scratch);
            }

            for (int at = 0; at < fatSectorCount; ++at) {
                writeFatSector(at);
            }

            int writeAt = 0;
            for (int at = 0; at < miniFatSectorCount; ++at) {
                bufferPos = 0;
                for (int sectorAt = 0; sectorAt < fatEntriesPerSector; ++sectorAt) {
                    writeInt(miniFat[writeAt++]);
                }
                writeSector(miniFatSectors[at], scratch);
            }

            // Flush the mini stream if need be.
            if (miniStream != null) {
                miniStream.flushIfDirty();
            }

            // Comes after the mini stream flush, so root entry 0 records the mini stream's current
            // start and size.
            directory.flushStorage();

            // Make sure the output reaches past the last allocated sector.
            for (int at = fat.length; --at >= 0;) {
                if (fat[at] != -1) {
                    seekOutputToSector(at + 1);
                    break;
                }
            }
            output.flush();
        } finally {
            flushing = false;
        }
    }

    /**
     * Counts links from start up to endOfChain. Example: fat[4] = 7 and fat[7] = -2 give 2 for
     * start 4. An out-of-range link, a sector linking to itself, or more links than fat entries (a
     * cycle) is reported as corrupt.
     */
    int chainLength(int start) throws IOException {
        int count = 0;
        int next = start;
        while (next != endOfChain) {
            if (next < 0 || next >= fat.length || count > fat.length) {
                throwCorrupt();
            }
            ++count;
            if (next == fat[next]) {
                throwCorrupt();
            }
            next = fat[next];
        }
        return count;
    }

    /**
     * Returns the fat chain of start in an array padded with -1 for later growth. The array length
     * is minimumFreeLength + 64 rounded up to a multiple of 256, at least 256; for example, 300
     * gives 512 slots.
     */
    int[] readChain(int start, int minimumFreeLength) throws IOException {
        int size = 256;
        while (size < (minimumFreeLength + 64)) {
            size += 256;
        }
        return collectFatChain(start, size);
    }

    /**
     * Follows fat links into chain until endOfChain. start is always stored, so a start of
     * endOfChain is reported as corrupt, and so is a chain longer than size.
     */
    private int[] collectFatChain(int start, int size) throws IOException {
        int[] chain = new int[size];
        ArrayFill.fill(chain, -1);
        int at = 0, id = start;
        do {
            if (at == chain.length || id < 0 || id >= fat.length) {
                throwCorrupt();
            }
            chain[at++] = id;
            id = fat[id];
        } while (id != endOfChain);
        return chain;
    }

    /**
     * Allocates length linked sectors, with the array sized as in readChain. At least one sector
     * is allocated even for length 0. When fill is given, scratch is tiled with it and written to
     * each new sector, so fill's length must divide scratch's and the earlier contents of scratch
     * are lost.
     */
    int[] allocateChain(int length, byte[] fill) throws IOException {
        int size = 256;
        while (size < (length + 64)) {
            size += 256;
        }
        int[] chain = new int[size];
        ArrayFill.fill(chain, -1);
        if (fill != null) {
            for (int at = 0; at < scratch.length; at += fill.length) {
                System.arraycopy(fill, 0, scratch, at, fill.length);
            }
        }
        chain[0] = allocateSector(-1);
        if (fill != null) {
            writeSector(chain[0], scratch);
        }
        for (int at = 1; at < length; ++at) {
            chain[at] = allocateSector(chain[at-1]);
            if (fill != null) {
                writeSector(chain[at], scratch);
            }
        }
        return chain;
    }

    /**
     * If slot offset is empty, fills every empty slot from the first gap before offset through
     * offset - 1, linking each after its predecessor; slot offset itself stays -1. If slot offset
     * is occupied, truncates instead: it frees from offset on and ends the chain at offset - 1.
     * Example: chain {5, 6, 9} with offset 1 frees 6 and 9, sets fat[5] to endOfChain and leaves
     * {5, -1, ...}. offset must be at least 1 and chain[0] must be set. Callers must keep the
     * returned array, which may be a regrown copy.
     */
    int[] allocateAt(int[] chain, int offset, byte[] fill) throws IOException {
        if (offset >= chain.length) {
            int size = chain.length;
            // Adds 256 slots at a time until the array reaches past offset + 64. Example: 256
            // slots with offset 300 grow to 512.
            while (size <= offset + 64) {
                size += 256;
            }
            int[] grownChain = new int[size];
            System.arraycopy(chain, 0, grownChain, 0, chain.length);
            ArrayFill.fill(grownChain, chain.length, grownChain.length, -1);
            chain = grownChain;
        }
        if (chain[offset] == -1) {
            if (fill != null) {
                for (int at = 0; at < scratch.length; at += fill.length) {
                    System.arraycopy(fill, 0, scratch, at, fill.length);
                }
            }
            if (chain[offset - 1] == -1) {
                int start = offset - 1;
                while (start > 0 && chain[start-1] == -1) {
                    --start;
                }
                while (start < offset) {
                    chain[start] = allocateSector(chain[start-1]);
                    if (fill != null) {
                        writeSector(chain[start], scratch);
                    }
                    ++start;
                }
            }
        } else {
            freeChain(chain[offset]);
            fat[chain[offset - 1]] = endOfChain;
            ArrayFill.fill(chain, offset, chain.length, -1);
        }
        return chain;
    }

    /**
     * Marks every sector from sectorID to the end of its chain free. sectorID must start a valid
     * chain ending in endOfChain.
     */
    void freeChain(int sectorID) throws IOException {
        do {
            int next = fat[sectorID];
            fat[sectorID] = -1;
            sectorID = next;
        } while (sectorID != endOfChain);
    }

    /**
     * Mini fat counterpart of readChain, with the same sizing; a missing mini fat is reported as
     * corrupt.
     */
    int[] readMiniChain(int start, int minimumFreeLength) throws IOException {
        int size = 256;
        while (size < (minimumFreeLength + 64)) {
            size += 256;
        }
        return collectMiniChain(start, size);
    }

    private int[] collectMiniChain(int miniSectorID, int size) throws IOException {
        int[] chain = new int[size];
        ArrayFill.fill(chain, -1);
        int at = 0, id = miniSectorID;
        do {
            if (miniFat == null || at == chain.length || id < 0 || id >= miniFat.length) {
                throwCorrupt();
            }
            chain[at++] = id;
            id = miniFat[id];
        } while (id != endOfChain);
        return chain;
    }

    /**
     * Mini fat counterpart of allocateChain, without fill. Each allocation may create or grow the
     * mini stream.
     */
    int[] allocateMiniChain(int length) throws IOException {
        int size = 256;
        while (size < (length + 64)) {
            size += 256;
        }
        int[] chain = new int[size];
        ArrayFill.fill(chain, -1);
        chain[0] = allocateMiniSector(-1);
        for (int at = 1; at < length; ++at) {
            chain[at] = allocateMiniSector(chain[at-1]);
        }
        return chain;
    }

    /**
     * Mini fat counterpart of allocateAt, with the same fill-the-gap or truncate behaviour and the
     * same preconditions.
     */
    int[] allocateMiniAt(int[] chain, int offset) throws IOException {
        if (offset >= chain.length) {
            int size = chain.length;
            while (size <= offset + 64) {
                size += 256;
            }
            int[] grownChain = new int[size];
            System.arraycopy(chain, 0, grownChain, 0, chain.length);
            ArrayFill.fill(grownChain, chain.length, grownChain.length, -1);
            chain = grownChain;
        }
        if (chain[offset] == -1) {
            if (chain[offset - 1] == -1) {
                int start = offset - 1;
                while (start > 0 && chain[start-1] == -1) {
                    --start;
                }
                while (start < offset) {
                    chain[start] = allocateMiniSector(chain[start-1]);
                    ++start;
                }
            }
        } else {
            freeMiniChain(chain[offset]);
            miniFat[chain[offset - 1]] = endOfChain;
            ArrayFill.fill(chain, offset, chain.length, -1);
        }
        return chain;
    }

    void freeMiniChain(int sectorID) throws IOException {
        do {
            int next = miniFat[sectorID];
            miniFat[sectorID] = -1;
            sectorID = next;
        } while (sectorID != endOfChain);
    }



    /**
     * Scans from fatCursor for a free (-1) entry, wrapping at the end; after a full circle, the
     * fat is grown and the first free new entry is used. The sector becomes the end of its chain,
     * is linked from linkFrom when linkFrom is not negative, and the cursor moves just past it.
     * Example: with a 128-entry fat and entry 127 in use at the cursor, the search continues at 0.
     */
    int allocateSector(int linkFrom) throws IOException {
        int at = fatCursor;
        while (fat[at] != -1) {
            if (++at == fat.length) {
                at = 0;
            }
            if (at == fatCursor) {
                at = growFat();
                break;
            }
        }
        if (linkFrom >= 0) {
            fat[linkFrom] = at;
        }
        fat[at] = endOfChain;
        if ((fatCursor = at + 1) == fat.length) {
            fatCursor = 0;
        }
        return at;
    }

    /**
     * Ceiling division: 1000 bytes with 512-byte sectors need 2 sectors, and 0 bytes need 0.
     */
    int sectorsFor(long size) {
        return ((int) size + sectorSize - 1) / sectorSize;
    }

    /**
     * Reaching end of input is reported as corruption.
     */
    void readSector(int sectorID, byte[] buffer) throws IOException {
        seekInputToSector(sectorID);
        int bytesRead = input.read(buffer, 0, sectorSize);
        if (bytesRead == -1) {
            throwCorrupt();
        }
    }

    void writeSector(int sectorID, byte[] buffer) throws IOException {
        if (!writable) {
            throwAccessDenied();
        }
        seekOutputToSector(sectorID);
        output.write(buffer, 0, sectorSize);
    }



    /**
     * Creates the mini stream and mini fat on first use, then picks a free mini fat entry as
     * allocateSector does. The mini stream then grows in whole sectors to cover the new mini
     * sector. Example: mini sector 8, with 64-byte mini sectors and 512-byte sectors, needs 576
     * bytes, so a 512-byte stream becomes 1024.
     */
    int allocateMiniSector(int linkFrom) throws IOException {
        if (null == miniStream) {
            miniStream = new SectorBuffer(this, sectorSize);
        }
        if (null == miniFat) {
            growMiniFat();
            miniFatCursor = 0;
        }
        int at = miniFatCursor;
        while (miniFat[at] != -1) {
            if (++at == miniFat.length) {
                at = 0;
            }
            if (at == miniFatCursor) {
                at = growMiniFat();
                break;
            }
        }
        if (linkFrom >= 0) {
            miniFat[linkFrom] = at;
        }
        miniFat[at] = endOfChain;
        if ((miniFatCursor = at + 1) == miniFat.length) {
            miniFatCursor = 0;
        }
        long size = (at * (long)miniSectorSize) + miniSectorSize;
        if (miniStream.size < size) {
            long newSize = miniStream.size;
            while (newSize < size) {
                newSize += sectorSize;
            }
            miniStream.resize(newSize);
        }
        return at;
    }

    int miniSectorsFor(long size) {
        return ((int) size + miniSectorSize - 1) / miniSectorSize;
    }

    void readMiniSector(int miniSectorID, byte[] buffer, int bufferOffset) throws IOException {
        // Mini sector n starts at byte n * miniSectorSize of the mini stream; the returned index
        // locates that byte within miniStream.buffer.
        int at = miniStream.seekBuffer(miniSectorID * miniSectorSize);
        System.arraycopy(miniStream.buffer, at, buffer, bufferOffset, miniSectorSize);
    }

    void writeMiniSector(int miniSectorID, byte[] buffer, int bufferOffset) throws IOException {
        int at = miniStream.seekBuffer(miniSectorID * miniSectorSize);
        System.arraycopy(buffer, bufferOffset, miniStream.buffer, at, miniSectorSize);
        // Marked dirty so the flushIfDirty call in flush writes the stream back.
        miniStream.markDirty();
    }



    private void throwCorrupt() throws IOException {
        throw new IOException("Corrupt compound document");
    }

    private void throwAccessDenied() throws IOException {
        throw new IOException("Access denied");
    }

    private void throwUnsupported() throws IOException {
        throw new IOException("Unsupported feature");
    }

    /**
     * Makes the difat list a sector for every fat sector the current fat length implies, which is
     * count. When count exceeds the difat, new difat sectors are allocated, marked -4 and appended
     * to difatSectors. Example: with 512-byte sectors, the 109 header slots cover 109 fat sectors,
     * and a 110th adds one difat sector of 127 slots, for 236.
     */
    private void growDifat() throws IOException {
        int count = fat.length / fatEntriesPerSector;
        if (count > difat.length) {
            int length = difat.length;
            int sectorCount = difatSectorCount;
            while (length < count) {
                length += difatPerSector;
                ++sectorCount;
            }
            int[] grownDifat = new int[length];
            System.arraycopy(difat, 0, grownDifat, 0, difat.length);
            ArrayFill.fill(grownDifat, difat.length, grownDifat.length, -1);
            difat = grownDifat;

            int[] sectors = new int[sectorCount];
            if (null != difatSectors) {
                System.arraycopy(difatSectors, 0, sectors, 0, difatSectors.length);
            }
            for (int at = difatSectorCount; at < sectorCount; ++at) {
                int difatAt = allocateSector(-1);
                fat[difatAt] = -4;
                sectors[at] = difatAt;
            }
            difatSectorCount = sectorCount;
            difatSectors = sectors;
            firstDifat = difatSectors[0];
        }
        // Allocate the fat sectors that the difat does not list yet.
        while (count > 0 && difat[--count] == -1) {
            // The loop walks back from the last implied slot and stops at the first listed fat
            // sector, so only trailing unlisted slots get sectors, each marked -3.
            int fatSector = allocateSector(-1);
            fat[fatSector] = -3;
            difat[count] = fatSector;
        }
    }

    /**
     * Grows fat by whole sectors until it holds length entries, counting each added sector in
     * fatSectorCount; the new entries are free. growDifat then places the new fat sectors, which
     * can take entries from the new region, so the method returns the first index at or after the
     * old length that is still free. Example: a full 128-entry fat becomes 256 entries, and if
     * entry 128 went to the new fat sector, 129 is returned.
     */
    private int growFatTo(int length) throws IOException {
        int newLength = fat.length;
        while (newLength < length) {
            newLength += fatEntriesPerSector;
            ++fatSectorCount;
        }
        int[] grownFat = new int[newLength];
        System.arraycopy(fat, 0, grownFat, 0, fat.length);
        ArrayFill.fill(grownFat, fat.length, grownFat.length, -1);
        int at = fat.length;
        fat = grownFat;
        growDifat();
        while (fat[at] != -1) {
            ++at;
        }
        return at;
    }

    private int growFat() throws IOException {
        return growFatTo(fat.length + 1);
    }

    /**
     * Grows miniFat by fatEntriesPerSector entries per added sector and extends the fat chain
     * holding it, linking each new sector after the last existing one. It returns the first free
     * entry at or after the old length. Example: starting from null with 512-byte sectors, one
     * sector gives 128 free entries and 0 is returned.
     */
    private int growMiniFatTo(int length) throws IOException {
        int newLength = miniFat != null ? miniFat.length : 0;
        int at = newLength;
        while (newLength < length) {
            newLength += fatEntriesPerSector;
            ++miniFatSectorCount;
        }
        int[] grownMiniFat = new int[newLength];
        if (miniFat == null) {
            ArrayFill.fill(grownMiniFat, -1);
        } else {
            System.arraycopy(miniFat, 0, grownMiniFat, 0, miniFat.length);
            ArrayFill.fill(grownMiniFat, miniFat.length, grownMiniFat.length, -1);
        }
        miniFat = grownMiniFat;

        int[] sectors = new int[miniFatSectorCount];
        int miniAt = 0;
        int sectorAt = -1;
        if (null != miniFatSectors) {
            System.arraycopy(miniFatSectors, 0, sectors, 0, miniFatSectors.length);
            miniAt = miniFatSectors.length;
            sectorAt = sectors[miniAt-1];
        }
        while (miniAt < miniFatSectorCount) {
            sectorAt = allocateSector(sectorAt);
            sectors[miniAt++] = sectorAt;
        }
        miniFatSectors = sectors;
        while (miniFat[at] != -1) {
            ++at;
        }
        return at;
    }

    private int growMiniFat() throws IOException {
        return growMiniFatTo((miniFat != null) ? (miniFat.length + 1) : 1);
    }

    /**
     * Lays out a new document: 512-byte sectors, 64-byte mini sectors, a 4096-byte cutoff, no
     * directory yet, and one fat sector at sector 0. difat[0] = 0 and fat[0] = -3 record that
     * sector 0 holds the fat itself. The header goes first because writeHeader reads only the
     * counts and the difat, not fat.
     */
    private void initNew() throws IOException {
        if (!writable) {
            throwAccessDenied();
        }

        scratch = new byte[512];
        bufferPos = 0;
        classId = new Guid();              // Class ID -- unset.
        sectorShift = 9;                   // Log 2 Sector Size: 2^9 (512).
        sectorSize = 1 << sectorShift;
        fatEntriesPerSector = sectorSize / 4;
        difatPerSector = fatEntriesPerSector - 1;
        zeroBlock = new byte[sectorSize];
        ArrayFill.fill(zeroBlock, (byte) 0);
        miniSectorShift = 6;               // Log 2 Mini Sector Size: 2^6 (64).
        miniSectorSize = 1 << miniSectorShift;
        fatSectorCount = 1;               // Initial FAT size is one sector.
        directoryStart = endOfChain;
        miniStreamCutoff = 4096;
        miniFatSectorCount = 0;
        miniFatSectors = null;
        miniFat = null;
        firstDifat = endOfChain;
        difatSectorCount = 0;
        difatSectors = null;
        difat = new int[109];
        ArrayFill.fill(difat, -1);
        difat[0] = 0;
        writeHeader();
        fat = new int[fatEntriesPerSector];
        ArrayFill.fill(fat, -1);
        fat[0] = -3;
        writeFatSector(0);
    }

    /**
     * Parses the 512-byte header, then the difat, fat and mini fat, rejecting counts larger than
     * the number of sectors the input can hold. Header fields are little-endian at fixed offsets,
     * and the 109 difat entries begin at byte 76 and end at exactly 512.
     */
    private void load() throws IOException {
        scratch = new byte[512];
        classId = new Guid();

        input.seek(0L);
        if (input.read(scratch, 0, 512) != 512 || !CompoundFile.matchesSignature(scratch, 8)) {
            throwCorrupt();
        }

        // Read the header.
        bufferPos = 8; // Skip the signature.
        readBytes(classId.bytes, 0, 16);
        // Skip the version fields.
        bufferPos += 4;
        // Byte order (ignored).
        readShort();
        // Read the sector and mini-sector sizes.
        sectorShift = readShort();
        if (sectorShift != 9 && sectorShift != 12) {
            throwCorrupt();
        }
        sectorSize = 1 << sectorShift;
        fatEntriesPerSector = sectorSize / 4;
        difatPerSector = fatEntriesPerSector - 1;
        zeroBlock = new byte[sectorSize];
        ArrayFill.fill(zeroBlock, (byte) 0);
        miniSectorShift = readShort();
        if (miniSectorShift < 0 || miniSectorShift > sectorShift) {
            throwCorrupt();
        }
        miniSectorSize = 1 << miniSectorShift;
        // Skip 10 unused bytes.
        bufferPos += 10;
        fatSectorCount = readInt();
        directoryStart = readInt();
        // Skip 4 unused bytes.
        bufferPos += 4;
        miniStreamCutoff = readInt();
        int miniFatAt = readInt();
        miniFatSectorCount = readInt();
        firstDifat = readInt();
        difatSectorCount = readInt();
        // Number of sectors after the header, rounded up. Example: a 3072-byte input with 512-byte
        // sectors gives 5.
        long sectorCount = (input.length() - 512L + sectorSize - 1) / sectorSize;
        if (fatSectorCount < 0 || fatSectorCount > sectorCount
                || difatSectorCount < 0 || difatSectorCount > sectorCount
                || miniFatSectorCount < 0 || miniFatSectorCount > sectorCount) {
            throwCorrupt();
        }
        // Resized only after the header, which fits in the first 512 bytes for either sector size.
        if (sectorSize != 512) {
            scratch = new byte[sectorSize];
        }
        // Each difat sector adds difatPerSector entries. Its last int links to the next difat
        // sector and is read into difatAt.
        difat = new int[109 + (difatSectorCount * difatPerSector)];
        difatSectors = (difatSectorCount <= 0) ? null : new int[difatSectorCount];
        int at, sectorAt = 0, difatAt = firstDifat;
        for (at = 0; at < 109; ++at) {
            difat[at] = readInt();
        }
        while (sectorAt < difatSectorCount) {
            if (difatAt < 0 || difatAt >= sectorCount) {
                throwCorrupt();
            }
            difatSectors[sectorAt++] = difatAt;
            readSector(difatAt, scratch);
            bufferPos = 0;
            for (int dAt = 0; dAt < difatPerSector; ++dAt) {
                difat[at++] = readInt();
            }
            difatAt = readInt();
        }

        int fatAt = 0;
        // Room for every fat sector the difat could list. Entries past those actually read are set
        // free, so allocation can use them.
        fat = new int[difat.length * fatEntriesPerSector];
        for (int i = 0; i < fatSectorCount; i++) {
            if (i >= difat.length || difat[i] < 0 || difat[i] >= sectorCount) {
                throwCorrupt();
            }
            readSector(difat[i], scratch);
            bufferPos = 0;
            for (int j = 0; j < fatEntriesPerSector; j++) {
                fat[fatAt++] = readInt();
            }
        }
        ArrayFill.fill(fat, fatAt, fat.length, -1);


        if (miniFatSectorCount != 0) {
            // Read the mini fat.
            miniFatSectors = collectFatChain(miniFatAt, miniFatSectorCount);
            miniFat = new int[miniFatSectorCount * fatEntriesPerSector];
            int writeAt = 0;
            for (int i = 0; i < miniFatSectorCount; i++) {
                readSector(miniFatSectors[i], scratch);
                bufferPos = 0;
                for (int j = 0; j < fatEntriesPerSector; j++) {
                    miniFat[writeAt++] = readInt();
                }
            }
        } else {
            // With no mini fat sectors, the header's mini fat start must be endOfChain.
            if (miniFatAt != endOfChain) {
                throwCorrupt();
            }
            miniFatSectors = null;
            miniFat = null;
        }
    }

    /**
     * Little-endian: -2 is written as the bytes FE FF FF FF.
     */
    private void writeInt(int value) {
        scratch[bufferPos++] = (byte) value;
        scratch[bufferPos++] = (byte) (value >>> 8);
        scratch[bufferPos++] = (byte) (value >>> 16);
        scratch[bufferPos++] = (byte) (value >>> 24);
    }

    private void writeShort(short value) {
        scratch[bufferPos++] = (byte) value;
        scratch[bufferPos++] = (byte) (value >>> 8);
    }

    private void writeBytes(byte[] source, int offset, int length) {
        System.arraycopy(source, offset, scratch, bufferPos, length);
        bufferPos += length;
    }

    /**
     * Inverse of writeInt. Masking each byte with 0xFF stops sign extension from spreading into
     * higher bytes.
     */
    int readInt() throws IOException {
        return (scratch[bufferPos++] & 0xFF)        | ((scratch[bufferPos++] & 0xFF) << 8)      |
               ((scratch[bufferPos++] & 0xFF) << 16) | ((scratch[bufferPos++] & 0xFF) << 24);
    }

    short readShort() throws IOException {
        return (short) ((scratch[bufferPos++] & 0xFF) | ((scratch[bufferPos++] & 0xFF) << 8));
    }

    private void readBytes(byte[] buffer, int offset, int length) {
        System.arraycopy(scratch, bufferPos, buffer, offset, length);
        bufferPos += length;
    }

    /**
     * Rebuilds all 512 header bytes in scratch and writes them at offset 0, overwriting scratch
     * and bufferPos. The major version is 4 for 4096-byte sectors and 3 otherwise, and the mini
     * fat start comes from the first entry of miniFatSectors.
     */
    private void writeHeader() throws IOException {
        if (!writable) {
            throwAccessDenied();
        }
        bufferPos = 0;
        writeBytes(SIGNATURE, 0, SIGNATURE.length);
        writeBytes(classId.bytes, 0, 16);
        writeShort((short) 33);         // minor version
        writeShort((short) (sectorShift == 12 ? 4 : 3));  // major version
        writeShort((short) -2);         // byte order indicator
        writeShort(sectorShift);        // sector shift
        writeShort(miniSectorShift);    // mini sector shift
        writeShort((short) 0);
        writeInt(0);
        writeInt(0);
        writeInt(fatSectorCount);
        writeInt(directoryStart);
        writeInt(0);
        writeInt(miniStreamCutoff);
        writeInt((miniFatSectors != null) ? miniFatSectors[0] : endOfChain);
        writeInt(miniFatSectorCount);
        writeInt(firstDifat);
        writeInt(difatSectorCount);
        for (int at = 0; at < 109; ++at) {
            writeInt(difat[at]);
        }
        output.seek(0L);
        output.write(scratch, 0, 512);
    }

    private void writeFatSector(int at) throws IOException {
        bufferPos = 0;
        // Fat sector at holds entries from at * fatEntriesPerSector onward and is written to the
        // sector that difat[at] names.
        int fatAt = at * fatEntriesPerSector;
        for (int at2 = 0; at2 < fatEntriesPerSector; ++at2) {
            writeInt(fat[fatAt++]);
        }
        writeScratchSector(difat[at]);
    }

    private void writeScratchSector(int sectorID) throws IOException {
        writeSector(sectorID, scratch);
        bufferPos = 0;
    }

    private void seekInputToSector(int sectorID) throws IOException {
        // Before reading, a writable document pads the output with zero sectors until it covers
        // the whole target sector. The ReadWriteStream entry points pass one object as both input
        // and output, so the padding becomes readable. Example: with length 1024, sector 2 of 512
        // bytes pads the output to 2048.
        long position = (sectorID + 1L) * sectorSize; // The header takes the first sector.
        long inputLength = position + sectorSize;
        long length = input.length();
        if ((length < inputLength) && writable) {
            output.seek(length);
            while (true) {
                output.write(zeroBlock, 0, sectorSize);
                length += sectorSize;
                if (length >= inputLength) {
                    break;
                }
            }
        }
        input.seek(position);
    }

    private void seekOutputToSector(int sectorID) throws IOException {
        if (!writable) {
            throwAccessDenied();
        }

        // Pads with zero sectors until the output reaches the sector's start, then seeks there.
        // Example: with length 1024, sector 3 (offset 2048) appends two blocks.
        long position = (sectorID + 1L) * sectorSize; // The header takes the first sector.
        long length = output.length();
        if (length < position) {
            output.seek(length);
            while (true) {
                output.write(zeroBlock, 0, sectorSize);
                length += sectorSize;
                if (length >= position) {
                    break;
                }
            }
        }
        output.seek(position);
    }
}
