package com.mirafen.core;

/**
 * Base class for codecs that have static table (one-to-one).
 */
public abstract class TableCodec extends TextCodec {
    /**
     * Maps each byte value 0..255 to a char. A zero entry means unmapped, except for byte 0
     * itself.
     */
    protected char table[];

    /**
     * 64 pages of 1024 entries cover all 65536 chars. Pages are allocated only when some char
     * falls in them.
     */
    private byte byteTable[][] = new byte[64][];

    // Builds the reverse (char to byte) lookup from table.
    protected void initReverse() {
        for (int i = 0; i < 256; i++)
            if (table[i] != (char) 0) {
                // Char 0x20AC goes to page 8, offset 0xAC.
                int j = (int) (table[i] >> 10);
                int k = (int) (table[i] & 1023);
                if (byteTable[j] == null)
                    byteTable[j] = new byte[1024];
                // If two bytes map to the same char, the later (higher) byte wins.
                byteTable[j][k] = (byte) i;
            }
    }

    /**
     * Fills in a byte array with data from a text buffer.
     *
     * @param buf the buffer to fill down
     * @param txt the text buffer to use for an input source
     * @param pos the position in the text buffer at which reading starts
     * @param len the number of character in the source text
     * @param def the byte to substitute for characters that have no mapping
     * @return len on success or if buf is null, or -1 if there wasn't enough space in the array
     */
    public int encode(byte[] buf, TextBuffer txt, int pos, int len, byte def) {
        if (buf == null) {
            return len;
        }
        // Too small a buffer returns -1 with nothing written.
        if (buf.length < len) {
            return -1;
        }

        byte b = (byte) 0;

        for (int i = 0; i < len; i++) {
            char c = txt.charAt(pos + i);
            int j = c >> 10;
            // A stored zero means no mapping, so only char 0 encodes to byte 0 and any other
            // unmapped char becomes def.
            if ((byteTable[j] == null || (b = byteTable[j][c & 1023]) == (byte) 0) && c != (char) 0) {
                buf[i] = def;
            } else {
                buf[i] = b;
            }
        }
        return len;
    }

    /**
     * Copys a byte array down into a text buffer.
     *
     * @param txt the text buffer to fill down
     * @param buf the byte array
     * @param pos the position in the byte array at which decoding starts
     * @param len the number of characters to fill down
     * @param def the character to substitute if there is no text representation
     * @return the filled text buffer
     */
    public TextBuffer decode(TextBuffer txt, byte[] buf, int pos, int len, char def) {
        if (txt == null) {
            txt = new TextBuffer(len);
        }
        txt.setLength(len);
        char c;

        for (int i = 0; i < len; i++) {
            // Byte 0 decodes to table[0]. Any other byte with a zero entry becomes def.
            if ((c = table[buf[pos + i] & 255]) == (char) 0 && buf[pos + i] != (byte) 0) {
                txt.buffer[i] = def;
            } else {
                txt.buffer[i] = c;
            }
        }
        return txt;
    }


}
