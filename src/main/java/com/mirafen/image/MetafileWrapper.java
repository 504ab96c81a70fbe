/*
 * Turns a Picture's stored data into standalone file bytes. For DIB data, toBytes prepends a
 * 14-byte bitmap file header whose pixel offset counts the palette. For WMF data, it reads a fixed
 * header, inflates the payload when the compression byte is 0, and prepends a placeable metafile
 * header with a checksum. Other formats are returned unchanged. Fields are read as little-endian
 * through the static helpers.
 */
package com.mirafen.image;

import com.mirafen.drawing.Picture;
import com.mirafen.image2.DecoderRegistry;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.InflaterInputStream;

public class MetafileWrapper {
    private Picture source;

    public MetafileWrapper(Picture sourceParam) {
        this.source = sourceParam;
    }

    /**
     * Returns the first little-endian short of the data, except that a value of 1 becomes 3 for
     * WMF and 6 for PNG.
     */
    public int getMetaType() {
        short type = ImageDecoder.readShort(this.source.getData(), 0);
        if (type == 1) {
            DecoderRegistry format = this.source.getFormat();
            if (format == Picture.WMF) {
                return 3;
            }

            if (format == Picture.PNG) {
                return 6;
            }
        }

        return type;
    }

    public byte[] toBytes() {
        byte[] data = this.source.getData();
        if (data == null) {
            data = this.source.getAlternateData();
        }

        DecoderRegistry format = Picture.NONE;

       if (this.source != null) {
            format = this.source.getFormat();
        }

        if (format == Picture.DIB) {
            // The file size adds the 14 header bytes. The pixel offset is 14 + header size + 4
            // bytes per palette entry; a 40-byte header at 8 bits with a count of 0 gives 14 + 40
            // + 1024 = 1078.
            int fileSize = data.length + 14;
            int headerSize = MetafileWrapper.readUnsignedShort(data, 0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A colour count of 0 means a full palette at 8 bits per pixel or fewer.
            int colorsUsed = MetafileWrapper.readUnsignedShort(data, 32);
            int bitCount = MetafileWrapper.readUnsignedShort(data, 14);
            if (colorsUsed == 0 && bitCount > 0 && bitCount <= 8) {
                colorsUsed = 1 << bitCount;
            }
            byte[] field = MetafileWrapper.intToBytes(fileSize);
            out.write(BM_SIGNATURE, 0, BM_SIGNATURE.length);
            out.write(field, 0, field.length);
            out.write(PAD, 0, PAD.length);
            field = MetafileWrapper.intToBytes(headerSize + 14 + colorsUsed * 4);
            out.write(field, 0, field.length);
            out.write(data, 0, data.length);

            return out.toByteArray();
        } else if (format == Picture.WMF) {
            byte[] metafile = data;

            int offset = 0;

            // The header is read as 4-byte fields: an unused one, four bounds values, two size
            // values and another unused one, then a compression byte and one more byte, so the
            // payload starts at offset 34.
            MetafileWrapper.readInt(data, offset);
            offset += 4;
            int boundsLeft = MetafileWrapper.readInt(data, offset);
            offset += 4;
            int boundsTop = MetafileWrapper.readInt(data, offset);
            offset += 4;
            int boundsRight = MetafileWrapper.readInt(data, offset);
            offset += 4;
            int boundsBottom = MetafileWrapper.readInt(data, offset);
            offset += 4;
            new Rectangle(boundsLeft, boundsTop, boundsRight, boundsBottom);
            int sizeX = MetafileWrapper.readInt(data, offset);
            offset += 4;
            int sizeY = MetafileWrapper.readInt(data, offset);
            offset += 4;
            new Point(sizeX, sizeY);

            MetafileWrapper.readInt(data, offset);
            offset += 4;

            int compression = MetafileWrapper.readByte(data, offset);
            ++offset;

            MetafileWrapper.readByte(data, offset);
            ++offset;

            byte[] payload = new byte[data.length - offset];
            System.arraycopy(data, offset, payload, 0, payload.length);

            try {
                // A compression byte of 0 means the payload is zlib data. Any other value keeps
                // the whole data array, header included.
                if (compression == 0) {
                    metafile = MetafileWrapper.inflate(payload);
                } else {
                    metafile = data;
                }

                if (metafile[0] != 1 && metafile[1] != 9) {
                    throw new Exception("unknown wmf");
                }
                // placeable metafile header followed by the metafile itself
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The checksum XORs every 16-bit word written before it. Each constant XORed in
                // equals the little-endian word just written, and the zero words add nothing.
                int checksum = 0;
                byte[] buffer = new byte[8];
                buffer[0] = -41;
                buffer[1] = -51;
                out.write(buffer, 0, 2);
                checksum ^= 52695;
                buffer[0] = -58;
                buffer[1] = -102;
                out.write(buffer, 0, 2);
                checksum ^= 39622;
                buffer[0] = 0;
                buffer[1] = 0;
                out.write(buffer, 0, 6);
                // Width in EMU is turned into pixels at 96 per inch, plus 1, then scaled by
                // 1270/96. For 914400 EMU that gives 96, then 97, then 1283.
                int width = (int)(((double)((int)(this.source.widthEmu * 96.0 / 914400 + 0.5) + (double)1) * 1270 / 96));
                out.write(MetafileWrapper.shortToBytes(width), 0, 2);
                checksum ^= width;
                int height = (int)(((double)((int)(this.source.heightEmu * 96.0 / 914400 + 0.5) + (double)1) * 1270  / 96));
                out.write(MetafileWrapper.shortToBytes(height), 0, 2);
                checksum ^= height;
                buffer[0] = -10;
                buffer[1] = 4;
                out.write(buffer, 0, 2);
                checksum ^= 1270;
                buffer[0] = 0;
                buffer[1] = 0;
                out.write(buffer, 0, 4);
                out.write(MetafileWrapper.shortToBytes(checksum), 0, 2);
                out.write(metafile);
                return out.toByteArray();
            } catch (Exception ex) {
            }

            // If building the header throws, the raw or inflated metafile is returned without a
            // placeable header.
            data = metafile;
        }

        return data;
    }

    private static byte[] BM_SIGNATURE;
    private static byte[] PAD;

    private static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = ((byte) (value & 255));
        bytes[1] = ((byte) (value >> 8 & 255));
        bytes[2] = ((byte) (value >> 16 & 255));
        bytes[3] = ((byte) (value >> 24 & 255));

        return bytes;
    }

    private static byte[] shortToBytes(int value) {
        byte[] bytes = new byte[2];
        bytes[0] = ((byte) (value & 255));
        bytes[1] = ((byte) (value >> 8 & 255));

        return bytes;
    }

    private static int readUnsignedShort(byte[] data, int offset) {
        return data[offset] & 255 | (data[offset + 1] & 255) << 8;
    }

    private static int readByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Little-endian 32-bit read; the top byte is left signed because shifting it by 24 drops its
     * sign bits.
     */
    private static int readInt(byte[] data, int offset) {
        return data[offset] & 255 | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16
                | data[offset + 3] << 24;
    }

    /**
     * zlib-inflates the bytes. On an IOException, it prints the trace and returns the input
     * unchanged.
     */
    private static byte[] inflate(byte[] compressed) {
        try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(compressed))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }

            return out.toByteArray();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return compressed;
    }

    /**
     * Uses 914400 EMU per inch and 96 pixels per inch, rounding half up for non-negative values;
     * 9525 EMU gives 1 pixel.
     */
    public static int emuToPixels(int emu) {
        return (int) (emu * 96.0 / 914400 + 0.5);
    }

    static {
        // PAD supplies the four zero bytes between the file size and the pixel offset.
        MetafileWrapper.BM_SIGNATURE = new byte[]{66, 77};
        MetafileWrapper.PAD = new byte[4];
    }
}
