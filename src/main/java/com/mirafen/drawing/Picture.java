package com.mirafen.drawing;

import com.mirafen.image2.DecoderRegistry;
import com.mirafen.image2.ImageFormats;

import java.nio.ByteBuffer;

/**
 * Picture data with its format and its size in EMU. A picture may keep alternate data, such as a
 * bitmap to show in place of a metafile.
 */
public class Picture {
    /** No known format. */
    public static final DecoderRegistry NONE = new DecoderRegistry();
    public static final DecoderRegistry PNG = ImageFormats.pngDecoder;
    /** A Windows metafile, placeable (D7 CD C6 9A) or plain (01 00 09 00). */
    public static final DecoderRegistry WMF = new DecoderRegistry() {
        @Override
        public boolean canDecode(ByteBuffer data) {
            int p = data.position();
            return data.remaining() >= 4 && ((data.get(p) & 0xFF) == 0xD7 && (data.get(p + 1) & 0xFF) == 0xCD
                    && (data.get(p + 2) & 0xFF) == 0xC6 && (data.get(p + 3) & 0xFF) == 0x9A
                    || data.get(p) == 1 && data.get(p + 1) == 0 && data.get(p + 2) == 9 && data.get(p + 3) == 0);
        }
    };
    /** A device independent bitmap: a 40-byte info header with no file header. */
    public static final DecoderRegistry DIB = new DecoderRegistry() {
        @Override
        public boolean canDecode(ByteBuffer data) {
            int p = data.position();
            return data.remaining() >= 40 && data.get(p) == 40 && data.get(p + 1) == 0 && data.get(p + 2) == 0
                    && data.get(p + 3) == 0;
        }
    };

    protected byte[] data;
    protected byte[] alternateData;
    protected DecoderRegistry format = NONE;
    public int widthEmu;
    public int heightEmu;

    public Picture(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getAlternateData() {
        return alternateData;
    }

    public void setAlternateData(byte[] alternateData) {
        this.alternateData = alternateData;
    }

    public DecoderRegistry getFormat() {
        return format;
    }
}
