package com.mirafen.format;

import java.nio.ByteBuffer;

/**
 * A preset format taken from a format table: a primary part (starting with the format's id), an
 * optional secondary part, extra data, and for each variant a major and minor version. The
 * current variant is written after the parts unless the format is the default one.
 */
public class FormatInfo {
    /**
     * One block of format bytes.
     */
    public static final class Part {
        public final byte[] bytes;

        public Part(byte[] bytes) {
            this.bytes = bytes;
        }
    }

    private final Part primary;
    private final Part secondary;
    private final byte[] extraData;
    private final short[] majors;
    private final short[] minors;
    private final boolean isDefault;
    private int currentIndex;

    public FormatInfo(Part primary, Part secondary, byte[] extraData, short[] majors, short[] minors,
            boolean isDefault) {
        this.primary = primary;
        this.secondary = secondary;
        this.extraData = extraData;
        this.majors = majors;
        this.minors = minors;
        this.isDefault = isDefault;
    }

    /**
     * A copy of a table entry, so that choosing a variant does not change the table.
     */
    public FormatInfo(FormatInfo entry) {
        this(entry.primary, entry.secondary, entry.extraData, entry.majors, entry.minors, entry.isDefault);
        this.currentIndex = entry.currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (index < 0 || index >= majors.length) {
            throw new IndexOutOfBoundsException("variant " + index);
        }
        currentIndex = index;
    }

    public short getMajor(int index) {
        return majors[index];
    }

    public short getMinor(int index) {
        return minors[index];
    }

    /**
     * The id of the format: the first 16 bytes of the primary part.
     */
    public com.mirafen.core.Guid getId() {
        return new com.mirafen.core.Guid(primary.bytes, 0);
    }

    public Part getPrimary() {
        return primary;
    }

    public boolean hasSecondary() {
        return secondary != null;
    }

    public Part getSecondary() {
        return secondary;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public byte[] getExtraData() {
        return extraData;
    }

    /**
     * Puts the primary bytes, the secondary bytes if any, the variant index as one byte unless
     * this is the default format, and the extra data.
     */
    public void write(int index, ByteBuffer buf) {
        buf.put(primary.bytes);
        if (secondary != null) {
            buf.put(secondary.bytes);
        }
        if (!isDefault) {
            buf.put((byte) index);
        }
        buf.put(extraData);
    }
}
