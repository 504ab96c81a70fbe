/*
 * Holds one cell format of a workbook: its index, flags, row height and lock state, optional name,
 * text, label and comment, a style, and a stored checksum that matchesChecksum compares against
 * the encoded form of a string.
 */
package com.mirafen.sheet;

import com.mirafen.core.TextBuffer;
import com.mirafen.core.TextCodec;

public class CellFormat3 {
    Workbook parent;
    int index;
    short flags;
    short height;
    boolean locked;
    String name;

    boolean hidden;
    short checksum;
    String text;
    String label;
    String comment;

    CellStyle style;

    CellFormat3(CellFormat3 src, boolean clearAll) {
        parent = src.parent;
        index = src.index;
        flags = src.flags;
        height = src.height;
        locked = src.locked;

        // With clearAll true, only the fields copied above are kept; everything else is reset, and
        // the style falls back to CellStyle.DEFAULT rather than null.
        if (clearAll) {
            name = null;
            hidden = false;
            text = null;
            checksum = 0;
            comment = null;
            style = CellStyle.DEFAULT;
            label = null;
        } else {
            name = src.name;
            hidden = src.hidden;
            checksum = src.checksum;
            text = src.text;
            label = src.label;
            comment = src.comment;
            style = src.style;
        }
    }

    CellFormat3(Workbook parent) {
        this.parent = parent;
        flags = 0;
        // A new format starts at height 18 with no flags; name, label and comment stay null.
        height = 18;
        locked = false;
        index = 0;

        hidden = false;
        checksum = 0;
        text = null;
        style = CellStyle.DEFAULT;
    }

    public final int getIndex() {
        return index;
    }

    public final short getFlags() {
        return flags;
    }

    public short getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public boolean matchesChecksum(String compareText) {
        // A zero checksum means none is stored, so every string passes without being encoded.
        if (checksum == 0) {
            return true;
        }
        TextCodec provider = TextCodec.defaultCodec();
        TextBuffer buffer = new TextBuffer(compareText);
        // The buffer allows two bytes per char, and only the byte count that encodeDefault reports
        // is summed.
        byte[] bytes = new byte[compareText.length() * 2];
        int length = provider.encodeDefault(bytes, buffer, 0, buffer.size);
        int sum = Checksum.compute(bytes, length, true);
        return sum == checksum;
    }
}
