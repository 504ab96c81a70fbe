/*
 * Writes a RasterImage as a single-frame GIF89a byte array. The output holds the header and global
 * palette, a graphic-control block when the image is transparent, one full-size image descriptor
 * and then LZW data. compress does not search for repeated strings. It groups equal neighbouring
 * indices into runs and sends codes that, on a fresh table, a decoder expands into runs of growing
 * length. The bit buffer, block and code counters are fields shared by all the helpers, and clear
 * codes keep the code width in step with the decoder's table.
 */
package com.mirafen.image;

import com.mirafen.core.ByteBuf;

public class GifEncoder extends ImageConverter {
    RasterImage source;
    ByteBuf out;
    int blockLen;
    int bitBuf;
    int bitCount;
    int codeSize;
    byte[] block;
    int prevSymbol;
    int firstCode;
    int runLength;
    int lastRun;
    int pendingSize;
    boolean atReset;
    int initBits;
    int symbolCount;
    int nextGrow;
    int maxCode;
    int limit;
    int growLimit;
    int tableLimit;
    int clearCode;
    int endCode;

    public GifEncoder() {
    }

    @Override
    public byte[] encode(RasterImage image) {
        this.source = image.optimize();

        byte[] result = null;
        try {
            this.block = new byte[255];
            this.out = new ByteBuf(8192, 16384);
            this.out.writeBytes(new byte[]{71, 73, 70, 56, 57, 97});
            this.out.writeInt(source.width, 2);
            this.out.writeInt(source.height, 2);
            // Packed byte: the global-table flag and full colour resolution are set, with a size
            // field of bitDepth - 1, so the table must hold 1 << bitDepth entries. Background
            // index and aspect are both 0.
            this.out.writeInt(0xf0 | source.bitDepth - 1, 1);
            this.out.writeInt(0, 1);
            this.out.writeInt(0, 1);

            int i;
            for (i = 0; i < source.red.length; ++i) {
                this.out.writeInt(source.red[i], 1);
                this.out.writeInt(source.green[i], 1);
                this.out.writeInt(source.blue[i], 1);
            }
            // Pads the palette with black entries up to the size declared in the packed byte.
            for (i = source.red.length; i < (1 << source.bitDepth); ++i) {
                this.out.writeInt(0, 3);
            }

            // Graphic-control extension: block size 4, flags with only transparency set, delay 0,
            // the transparent index, then the terminator.
            if (source.hasTransparent) {
                this.out.writeInt(33, 1);
                this.out.writeInt(249, 1);
                this.out.writeInt(4, 1);
                this.out.writeInt(1, 1);
                this.out.writeInt(0, 2);
                this.out.writeInt(source.transparentColor, 1);
                this.out.writeInt(0, 1);
            }

            // Image descriptor at 0,0 covering the whole screen, with no local table and no
            // interlacing.
            this.out.writeInt(44, 1);
            this.out.writeInt(0, 2);
            this.out.writeInt(0, 2);
            this.out.writeInt(source.width, 2);
            this.out.writeInt(source.height, 2);
            this.out.writeInt(0, 1);
            this.compress();
            this.out.writeInt(59, 1);

            // Trims the buffer to the bytes actually written.
            this.out.resize(this.out.position());
            result = this.out.getBuffer();
        } catch (Exception ex) {
            result = null;
        }

        this.out = null;
        this.source = null;
        this.block = null;
        return result;
    }

    void flushBlock() throws Exception {
        if (this.blockLen > 0) {
            this.out.writeInt(this.blockLen, 1);
            this.out.writeBytes(this.block, this.blockLen);
        }
        this.blockLen = 0;
    }

    /**
     * Packs codes least-significant bit first. Each full byte goes into block, and a sub-block is
     * written as soon as 255 bytes have collected.
     */
    void writeBits(int code) throws Exception {
        this.bitBuf |= code << this.bitCount;
        this.bitCount += this.codeSize;
        while (this.bitCount >= 8) {
            this.block[this.blockLen++] = (byte) this.bitBuf;
            this.bitBuf >>>= 8;
            this.bitCount -= 8;
            if (this.blockLen == 255) {
                this.flushBlock();
            }
        }
    }

    void flushBits() throws Exception {
        if (this.bitCount > 0) {
            this.block[this.blockLen++] = (byte) this.bitBuf;
            this.bitCount = 0;
        }
        this.flushBlock();
    }

    /**
     * The clear code is written at the old width before the width is reset. pendingSize 0 and
     * atReset true tell the run logic that the table is fresh.
     */
    void resetState() throws Exception {
        this.writeBits(this.clearCode);
        this.codeSize = this.initBits;
        this.nextGrow = this.maxCode;
        this.limit = this.growLimit;
        this.symbolCount = 0;
        this.pendingSize = 0;
        this.atReset = true;
    }

    /**
     * symbolCount counts codes written since the last clear. A decoder adds no entry for the first
     * code after a clear, so its code space first fills after maxCode codes and then after each
     * further 1 << (codeSize - 1). With a minimum size of 8, width goes from 9 to 10 bits after
     * 255 codes and from 10 to 11 after 767.
     */
    void writeCode(int code) throws Exception {
        this.atReset = false;
        this.writeBits(code);
        ++this.symbolCount;
        if (this.symbolCount >= this.nextGrow) {
            ++this.codeSize;
            this.nextGrow += 1 << this.codeSize - 1;
        }

        if (this.symbolCount >= this.limit) {
            this.resetState();
        }
    }

    /**
     * Returns the fewest codes that cover count symbols when code lengths grow 1, 2, 3 and so on,
     * starting over after each full group of size. For count 10 with a large size, root settles at
     * 4, since 1+2+3+4 = 10.
     */
    int triangleRow(int count, int size) {
        int rows = 0;
        int blockSize = (size) * (size + 1) / 2;
        while (count >= blockSize) {
            rows += size;
            count -= blockSize;
        }

        if (count > 0) {
            int root = (int) Math.sqrt(count);
            while (root * (root + 1) >= 2 * count) {
                --root;
            }
            while (root * (root + 1) < 2 * count) {
                ++root;
            }
            rows += root;
        }

        return rows;
    }

    void restoreLimit() throws Exception {
        this.limit = this.tableLimit;
    }

    /**
     * After a run the limit falls back to growLimit, and a clear is sent at once if the count is
     * already past it.
     */
    void adjustLimit() throws Exception {
        this.limit = this.growLimit;
        if (this.symbolCount >= this.limit) {
            this.resetState();
        }
    }

    /**
     * On a fresh table, writing symbol s and then code firstCode + k - 2 makes the decoder build
     * and output a run of k copies of s. So steps 1, 2, 3 and so on cover the run, and a shorter
     * remainder is finished with a literal or an earlier run code. pendingSize tracks the run
     * length held by code firstCode + pendingSize - 2.
     */
    void writeRun(int count) throws Exception {
        this.restoreLimit();
        this.lastRun = this.prevSymbol;
        int step = 1;
        while (count > 0) {
            if (step == 1) {
                this.pendingSize = 1;
                this.writeCode(this.prevSymbol);
                --count;
            } else if (count >= step) {
                this.pendingSize = step;
                this.writeCode(this.firstCode + step - 2);
                count -= step;
            } else if (count == 1) {
                ++this.pendingSize;
                this.writeCode(this.prevSymbol);
                count = 0;
            } else {
                ++this.pendingSize;
                this.writeCode(this.firstCode + count - 2);
                count = 0;
            }

            // A clear inside writeCode zeroes symbolCount, and run codes are then built again from
            // a single literal.
            if (this.symbolCount == 0) {
                step = 1;
            } else {
                ++step;
            }
        }

        this.adjustLimit();
    }

    /**
     * Chooses the cheaper form: a clear plus run codes, or count literals. For count 5,
     * triangleRow gives 3, and 1 + 3 < 5 picks the run; for count 4 literals win.
     */
    void writeLiteralRun(int count) throws Exception {
        if (1 + this.triangleRow(count, this.tableLimit) < count) {
            this.resetState();
            this.writeRun(count);
        } else {
            while (count > 0) {
                this.writeCode(this.prevSymbol);
                --count;
            }
        }
    }

    /**
     * Reuses the code for a run of pendingSize copies of the same symbol, plus one tail code for
     * any remainder. The count is capped by tableLimit. If a clear followed by a fresh run needs
     * fewer codes, that is used instead; for pendingSize 4 and length 10 the repeat needs 3 codes
     * against 5.
     */
    void writeRepeat(int length) throws Exception {
        int fullRepeats = length / this.pendingSize;
        int remainder = length % this.pendingSize;
        int tailCodes = remainder == 0 ? 0 : 1;
        if (this.symbolCount + fullRepeats + tailCodes > this.tableLimit) {
            fullRepeats = this.tableLimit - this.symbolCount;
            remainder = length - fullRepeats * this.pendingSize;
            tailCodes = 1 + this.triangleRow(remainder, this.tableLimit);
        }

        if (1 + this.triangleRow(length, this.tableLimit) < fullRepeats + tailCodes) {
            this.resetState();
            this.writeRun(length);
        } else {
            int count;
            for (this.restoreLimit(), count = fullRepeats; count > 0; --count) {
                this.writeCode(this.firstCode + this.pendingSize - 2);
            }

            if (remainder != 0) {
                if (this.atReset) {
                    this.writeRun(remainder);
                }else if (remainder == 1) {
                    this.writeCode(this.prevSymbol);
                } else {
                    this.writeCode(this.firstCode + remainder - 2);
                }
            }

            this.adjustLimit();
        }
    }

    /**
     * A single symbol is a literal. Right after a clear, run codes apply directly. A repeat of the
     * same symbol reuses the code for its previous run, and any other run goes through
     * writeLiteralRun.
     */
    void flushRun() throws Exception {
        if (this.runLength == 1) {
            this.writeCode(this.prevSymbol);
        } else if (this.atReset) {
            this.writeRun(this.runLength);
        } else if (this.pendingSize >= 2 && this.lastRun == this.prevSymbol) {
            this.writeRepeat(this.runLength);
        } else {
            this.writeLiteralRun(this.runLength);
        }
        this.runLength = 0;
    }

    void compress() throws Exception {
        this.bitCount = 0;
        this.blockLen = 0;
        this.bitBuf = 0;
        int minCodeSize;
        // Smallest size of at least 2 that covers the palette; 5 colours give 3. It is lowered to
        // bitDepth, but never below 2, when bitDepth is smaller.
        for (minCodeSize = 2; (1 << minCodeSize) < this.source.red.length; ++minCodeSize) {
        }
        if (this.source.bitDepth < minCodeSize) {
            minCodeSize = this.source.bitDepth >= 2 ? this.source.bitDepth : 2;
        }

        this.out.writeInt(minCodeSize, 1);
        this.clearCode = 1 << minCodeSize;
        this.endCode = this.clearCode + 1;
        this.firstCode = this.endCode + 1;
        this.maxCode = (1 << minCodeSize) - 1;
        this.initBits = minCodeSize + 1;
        this.codeSize = this.initBits;
        // tableLimit keeps the decoder's next free code below 4096; a minimum size of 8 gives
        // 3837. growLimit sends clears before width grows outside runs; for minimum size 8 that
        // happens after 254 codes.
        this.tableLimit = 4096 - ((1 << minCodeSize) + 3);
        this.growLimit = this.initBits > 3 ? this.maxCode - 1 : 9;
        this.resetState();
        this.runLength = 0;
        int iterator = 0;

        while (true) {
            // -1 after the last index flushes the final run and ends the loop.
            int symbol = iterator >= this.source.indices.length ? -1 : this.source.indices[iterator++] & 255;
            if (this.runLength > 0 && symbol != this.prevSymbol) {
                this.flushRun();
            }

            if (symbol < 0) {
                break;
            }

            if (this.prevSymbol == symbol) {
                ++this.runLength;
                continue;
            }

            this.prevSymbol = symbol;
            this.runLength = 1;
        }

        this.writeBits(this.endCode);
        this.flushBits();
        this.out.writeInt(0, 1);
    }
}
