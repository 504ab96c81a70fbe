/*
 * Parses a GIF byte stream from a given offset into a RasterImage of 8-bit palette indices.
 * readHeader checks the signature and loads the global palette, and readBlocks walks extension
 * blocks until an image separator. readImage then reads the image descriptor and optional local
 * palette, and decodeLzw turns the LZW sub-blocks into pixels. The palettes, the reader, the
 * transparency settings and the bit-reader state are all fields shared across these calls, so the
 * calls must run in that order. Any exception makes decode return null.
 */
package com.mirafen.image;

import com.mirafen.core.ByteBuf;

public final class GifDecoder extends ImageDecoder {
    int colorCount;
    byte[] reds;
    byte[] greens;
    byte[] blues;
    boolean foundImage;
    int width;
    int height;
    boolean interlaced;
    int pixelX;
    int pixelY;
    int passStep;
    int blockCount;
    ByteBuf bitReader;
    int top;
    int left;
    int screenWidth;
    int screenHeight;
    boolean hasTransparency;
    int transparentIndex;
    RasterImage frame;
    int blockPos;
    int bitBuffer;
    int bitCount;
    int codeSize;
    int blockLength;
    byte[] block;
    byte[] pixels;

    public GifDecoder() {
        reset();
    }

    @Override
    public RasterImage decode(byte[] data, int position) {
        // Parsing starts at position, not at the array start; hasTransparency is cleared so that a
        // graphic-control block seen in an earlier call cannot carry over.
        this.bitReader = new ByteBuf(data, 0);
        this.bitReader.setPosition(position);
        this.hasTransparency = false;

        RasterImage result = null;
        // Any failure ends in a null result, including short data, a bad block or an index running
        // past an array. release runs either way so the palettes and reader are dropped.
        try {
            this.readHeader();
            this.readBlocks();
            result = this.readImage();
        } catch (Exception ex) {
            result = null;
        }
        this.release();
        return result;
    }

    /**
     * Returns the shared fields to their empty state; decode relies on readHeader and readImage to
     * set them again.
     */
    void reset() {
        this.foundImage = false;
        this.colorCount = 0;
        this.blues = null;
        this.greens = null;
        this.reds = null;
        this.bitReader = null;
        this.top = 0;
        this.left = 0;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.hasTransparency = false;
        this.frame = null;
    }

    void release() {
        this.blues = null;
        this.greens = null;
        this.reds = null;
        this.bitReader = null;
    }

    /**
     * Walks blocks by their one-byte introducer. 33 starts an extension, 44 is an image separator,
     * 59 the trailer, and a stray 0 byte is passed over. Any other byte, or no data left, throws.
     * It returns with foundImage set only when an image follows.
     */
    void readBlocks() throws Exception {
        for (;;) {
            if (this.bitReader.remaining() <= 0) {
                throw new Exception();
            }
            readNext:
            switch (this.bitReader.readInt(1)) {
                case 33:
                    if (this.bitReader.remaining() < 1) {
                        throw new Exception();
                    }

                    int extensionLabel = this.bitReader.readInt(1);
                    switch (extensionLabel) {
                        // Graphic-control extension: its block size must be 4 and its terminator
                        // 0. The transparency flag and index are kept for the next image read.
                        case 249: {
                            int[] control = this.readGraphicControl();
                            if (control[0] != 4 || this.bitReader.readInt(1) != 0) {
                                throw new Exception();
                            }

                            this.hasTransparency = control[1] != 0;
                            this.transparentIndex = control[5];
                            break readNext;
                        }
                        // Plain-text extension: its fixed block must be 12 bytes long; those bytes
                        // and the sub-blocks after them are skipped.
                        case 1: {
                            if ((this.bitReader.remaining() < 13) || this.bitReader.readInt(1) != 12) {
                                throw new Exception();
                            }

                            this.bitReader.skip(12);
                            this.skipBlock();
                            break readNext;
                        }
                        // Application extension: needs its 11-byte block, so at least 12 bytes
                        // must remain to cover the length byte too.
                        case 255: {
                            if (this.bitReader.remaining() >= 12 && this.bitReader.readInt(1) == 11) {
                                this.bitReader.skip(11);
                                this.skipBlock();
                                break readNext;
                            }

                            throw new Exception();
                        }
                        case 254: {
                            this.skipBlock();
                            break readNext;
                        }
                        // Unknown extension labels are skipped sub-block by sub-block, so they do
                        // not stop parsing.
                        default:
                            this.skipBlock();
                    }

                    break;
                case 44: {
                    // Steps back over the separator because readImageDescriptor reads and checks
                    // it again.
                    this.bitReader.setPosition(this.bitReader.position() - 1);
                    this.foundImage = true;
                    return;
                }
                case 59: {
                    // Trailer reached with no image, so readImage will throw.
                    this.foundImage = false;
                    return;
                }
                case 0:
                    break;
                default:
                    throw new Exception();
            }
        }
    }

    /**
     * Skips a chain of length-prefixed sub-blocks up to the zero-length terminator. Each check
     * asks for size + 1 bytes so that the next length byte is also present.
     */
    void skipBlock() throws Exception {
        if (this.bitReader.remaining() < 1) {
            throw new Exception();
        }

        int size;
        for (size = this.bitReader.readInt(1); size > 0; size = this.bitReader.readInt(1)) {
            if (this.bitReader.remaining() < size + 1) {
                throw new Exception();
            }

            this.bitReader.skip(size);
        }
    }

    void readHeader() throws Exception {
        // "GIF87a" or "GIF89a" signature
        if (this.bitReader.readInt(1) != 71 || this.bitReader.readInt(1) != 73 || this.bitReader.readInt(1) != 70
                || this.bitReader.readInt(1) != 56) {
            throw new Exception();
        }

        int version = this.bitReader.readInt(1);
        if (version != 55 && version != 57 || this.bitReader.readInt(1) != 97) {
            throw new Exception();
        }

        int[] descriptor = this.readScreenDescriptor();
        this.screenWidth = descriptor[0];
        this.screenHeight = descriptor[1];
        // descriptor[5] is the global-table flag and descriptor[2] the size field. Since + binds
        // tighter than <<, the table holds 1 << (size + 1) entries; a size field of 7 gives 256
        // entries, or 768 bytes.
        if (descriptor[5] != 0) {
            this.colorCount = 1 << descriptor[2] + 1;
            this.reds = new byte[this.colorCount];
            this.greens = new byte[this.colorCount];
            this.blues = new byte[this.colorCount];
            if (this.bitReader.remaining() < this.colorCount * 3) {
                throw new Exception();
            }

            for (int i = 0; i < this.colorCount; ++i) {
                this.reds[i] = (byte) this.bitReader.readInt(1);
                this.greens[i] = (byte) this.bitReader.readInt(1);
                this.blues[i] = (byte) this.bitReader.readInt(1);
            }
        }
    }

    /**
     * Needs readBlocks to have stopped at an image separator. It builds the image with either the
     * local or the global palette and fills it through decodeLzw, then reads on past the image.
     */
    RasterImage readImage() throws Exception {
        RasterImage image;
        if (!this.foundImage) {
            throw new Exception();
        }

        // Cleared so that calling again without a fresh readBlocks throws.
        this.foundImage = false;
        this.blockCount = 0;
        int[] descriptor = this.readImageDescriptor();
        this.top = descriptor[1];
        this.left = descriptor[0];
        this.pixelX = 0;
        this.pixelY = 0;
        this.passStep = 1;
        this.interlaced = descriptor[6] != 0;
        this.width = descriptor[2];
        this.height = descriptor[3];
        // The local table is read only when its flag is set.
        // Otherwise the global palette must exist.
        if (descriptor[7] != 0) {
            // Same sizing as the global table: a size field of 2 gives 8 entries.
            int tableSize = 1 << descriptor[4] + 1;
            byte[] localReds = new byte[tableSize];
            byte[] localGreens = new byte[tableSize];
            byte[] localBlues = new byte[tableSize];
            if (this.bitReader.remaining() < tableSize * 3) {
                throw new Exception();
            }

            for (int i = 0; i < tableSize; ++i) {
                localReds[i] = (byte) this.bitReader.readInt(1);
                localGreens[i] = (byte) this.bitReader.readInt(1);
                localBlues[i] = (byte) this.bitReader.readInt(1);
            }

            image = new RasterImage(this.width, this.height, 8, localReds, localGreens, localBlues, null);
        } else {
            if (this.reds == null) {
                throw new Exception();
            }

            image = new RasterImage(this.width, this.height, 8, this.reds, this.greens, this.blues, null);
        }

        this.frame = image;
        // Uses the last graphic-control values seen before this image, or no transparency if none
        // appeared.
        this.frame.hasTransparent = this.hasTransparency;
        this.frame.transparentColor = this.transparentIndex;
        this.decodeLzw();
        this.frame = null;
        // Errors in the blocks after the image are ignored, so a file with a truncated tail still
        // yields its image.
        try {
            this.readBlocks();
        } catch (Exception ignored) {
        }

        return image;
    }

    /**
     * Interlaced data stores rows in four passes: every 8th row from 0, every 8th row from 4,
     * every 4th row from 2, then every 2nd row from 1. row walks the decoded rows in order. With
     * height 5, decoded rows 0..4 land on rows 0, 4, 2, 1, 3.
     */
    void deinterlace() {
        if (this.interlaced) {
            int[] starts = new int[]{0, 4, 2, 1};
            int[] steps = new int[]{8, 8, 4, 2};
            int row = 0;
            for (int i = 0; i < 4; ++i) {
                int j = starts[i];
                while (j < this.height) {
                    System.arraycopy(this.pixels, this.width * row, this.frame.indices, this.width * j, this.width);
                    j += steps[i];
                    ++row;
                }
            }
        } else {
            System.arraycopy(this.pixels, 0, this.frame.indices, 0, this.height * this.width);
        }
    }

    void allocBlock() {
        this.block = new byte[255];
    }

    void freeBlock() {
        this.block = null;
    }

    /**
     * Loads the next length-prefixed sub-block, at most 255 bytes, into block. A zero length
     * throws here, because more code bits were still needed.
     */
    void fillBlock() throws Exception {
        if (this.bitReader.remaining() < 1) {
            throw new Exception();
        }

        this.blockLength = this.bitReader.readInt(1);
        if ((this.blockLength == 0) || (this.bitReader.remaining() < this.blockLength)) {
            throw new Exception();
        }

        this.bitReader.readBytes(this.block, this.blockLength);
        this.blockPos = 0;
    }

    /**
     * Reads the next code least-significant bit first, pulling whole bytes across sub-block
     * boundaries. The buffer holds fewer than codeSize + 8 bits, which fits in an int for codes of
     * up to 12 bits.
     */
    int readBits() throws Exception {
        while (this.bitCount < this.codeSize) {
            if (this.blockPos == this.blockLength) {
                this.fillBlock();
            }

            this.bitBuffer |= (this.block[this.blockPos++] & 255) << this.bitCount;
            this.bitCount += 8;
        }
        // The mask keeps the low codeSize bits; for codeSize 9 it is 0x1FF.
        int code = this.bitBuffer & -1 >>> 32 - this.codeSize;
        this.bitBuffer >>>= this.codeSize;
        this.bitCount -= this.codeSize;

        return code;
    }

    /**
     * Decodes the image data into pixels and then copies them into frame.indices in row order. A
     * minimum code size of 8 gives clear code 256, end code 257, first free code 258 and a
     * starting width of 9 bits.
     */
    void decodeLzw() throws Exception {
        this.allocBlock();
        int minCodeSize = this.bitReader.readInt(1);
        if (minCodeSize < 2 || minCodeSize > 9) {
            throw new Exception();
        }

        this.fillBlock();
        this.bitCount = 0;
        this.bitBuffer = 0;
        this.codeSize = minCodeSize + 1;
        int codeLimit = 1 << this.codeSize;
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        int firstFree = endCode + 1;
        int nextCode = firstFree;
        int prevCode = 0;
        int firstChar = 0;
        this.pixels = new byte[this.frame.indices.length];

        // Each table has 4096 entries, the limit for 12-bit codes. prefix links an entry to the
        // code it extends and suffix holds its last byte, so a string is rebuilt backwards onto
        // stack.
        int[] stack = new int[4096];
        int[] suffix = new int[4096];
        int[] prefix = new int[4096];
        int stackSize = 0;
        int k = 0;
        int code;
        while ((code = this.readBits()) != endCode) {
            if (code != clearCode) {
                int current = code;
                if (current >= nextCode) {
                    // code not yet in the table: previous string followed by its first byte
                    current = prevCode;
                    stack[stackSize++] = firstChar;
                }
                // Follows prefix links down to a root code below firstFree, pushing each last byte
                // on the way. The root itself is the string's first byte.
                for (; current >= firstFree; current = prefix[current]) {
                    stack[stackSize++] = suffix[current];
                }
                stack[stackSize++] = current;
                // Adds the previous string plus this string's first byte as the next entry. After
                // nextCode reaches codeLimit at 12 bits, no more entries are added.
                if (nextCode < codeLimit) {
                    firstChar = current;
                    suffix[nextCode] = current;
                    prefix[nextCode++] = prevCode;
                    prevCode = code;
                }
                // Widens codes when the table fills the current code space; for example, 9 bits
                // become 10 when nextCode reaches 512.
                if (nextCode >= codeLimit && this.codeSize < 12) {
                    codeLimit <<= 1;
                    this.codeSize++;
                }
                // Popping reverses the stack, so bytes come out first to last. A stream that
                // yields more bytes than width * height overruns pixels, and decode turns that
                // into null.
                while (stackSize > 0) {
                    --stackSize;
                    this.pixels[k++] = (byte) stack[stackSize];
                }
                continue;
            }

            // Clear code: the code width and next free code go back to their start values.
            // Repeated clears are skipped, and an end code right after a clear stops decoding.
            this.codeSize = minCodeSize + 1;
            nextCode = firstFree;
            codeLimit = 1 << this.codeSize;
            int first;
            while ((first = this.readBits()) == clearCode) {
            }
            if (first == endCode) {
                break;
            }
            // A first code outside the table is taken as index 0.
            if (first >= nextCode) {
                first = 0;
            }
            firstChar = first;
            prevCode = first;
            this.pixels[k++] = (byte) first;
        }
        // fillBlock has already taken the whole current sub-block from the reader. This loop skips
        // the remaining sub-blocks up to the zero-length terminator.
        while (this.blockLength != 0) {
            if (this.bitReader.remaining() < 1) {
                throw new Exception();
            }

            this.blockLength = this.bitReader.readInt(1);
            this.bitReader.skip(this.blockLength);
        }

        this.deinterlace();
        this.freeBlock();
    }

    /**
     * Screen descriptor: width and height as 2-byte values, then a packed byte split into table
     * size (bits 0-2), sort flag (bit 3), colour resolution (bits 4-6) and global-table flag (bit
     * 7), then background index and aspect byte.
     */
    int[] readScreenDescriptor() throws Exception {
        if (this.bitReader.remaining() < 7) {
            throw new Exception();
        }

        int[] values = new int[8];
        values[0] = this.bitReader.readInt(2);
        values[1] = this.bitReader.readInt(2);
        int packed = this.bitReader.readInt(1);
        values[2] = packed & 7;
        values[3] = packed >> 3 & 1;
        values[4] = packed >> 4 & 7;
        values[5] = packed >> 7 & 1;
        values[6] = this.bitReader.readInt(1);
        values[7] = this.bitReader.readInt(1);

        return values;
    }

    /**
     * Image descriptor: the separator byte, then left, top, width and height. Its packed byte
     * gives local table size (bits 0-2), sort (bit 5), interlace (bit 6) and local-table flag (bit
     * 7).
     */
    int[] readImageDescriptor() throws Exception {
        if (this.bitReader.remaining() < 10 || this.bitReader.readInt(1) != 44) {
            throw new Exception();
        }

        int[] values = new int[8];
        int i = 0;
        for (; i <= 3; ++i) {
            values[i] = this.bitReader.readInt(2);
        }
        int packed = this.bitReader.readInt(1);
        values[4] = packed & 7;
        values[5] = packed >> 5 & 1;
        values[6] = packed >> 6 & 1;
        values[7] = packed >> 7 & 1;

        return values;
    }

    /**
     * Graphic-control body: the block size byte, then packed bits for transparency (bit 0), user
     * input (bit 1) and disposal (bits 2-4), a 2-byte delay and the transparent index.
     */
    int[] readGraphicControl() throws Exception {
        if (this.bitReader.remaining() < 5) {
            throw new Exception();
        }

        int[] values = new int[6];
        values[0] = this.bitReader.readInt(1);
        int packed = this.bitReader.readInt(1);
        values[1] = packed & 1;
        values[2] = packed >> 1 & 1;
        values[3] = packed >> 2 & 7;
        values[4] = this.bitReader.readInt(2);
        values[5] = this.bitReader.readInt(1);

        return values;
    }
}
