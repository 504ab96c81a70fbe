package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.Flagged;

/**
 * The text part of a chart model: which label contents are shown (flags: 1 series name,
 * 2 category name, 4 value, 8 percent, 16 bubble size), the font size and the
 * font name.
 */
public class DataLabelProps extends ChartFormatPart {

    public static final class Key extends Flagged.Flag {
        private static int counter = 0;

        @Override
        public int getBitIndex() {
            return counter++;
        }
    }

    public static final Key flagValue = new Key();
    public static final Key flagFontSize = new Key();
    public static final Key flagFontName = new Key();

    /** Every content flag a label can show. */
    public static final int ALL_FLAGS = 0x3F;

    /** A font size, read as an index. */
    public static final class Position {
        private final short index;

        Position(short index) {
            this.index = index;
        }

        public short getIndex() {
            return index;
        }
    }

    private int flags;
    private Position fontSize = new Position((short) 200);
    private String fontName;

    public DataLabelProps(ChartModel host, ChartModel model) {
        super(host, Key.class);
    }

    /** Back to the defaults with no property set. */
    public void setDefaults() {
        reset();
        setAllFlags(false);
        flags = 0;
        fontSize = new Position((short) 200);
        fontName = null;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Replaces the content flags.
     */
    public void setFlags(int flags) throws CellException {
        if ((flags & ~ALL_FLAGS) != 0) {
            throw new CellException((short) 2);
        }
        this.flags = flags;
        applyFlag(flagValue, true);
    }

    /**
     * Sets the flags from an alignment mode; 0 clears them.
     */
    public void applyFlags(int flags) throws CellException {
        setFlags(flags);
    }

    public Position getFontSize() {
        return fontSize;
    }

    /** The font size in twips, 20 (1 pt) to 8180 (409 pt). */
    public void setFontSize(short size) throws CellException {
        if (size < 20 || size > 8180) {
            throw new CellException((short) 2);
        }
        this.fontSize = new Position(size);
        applyFlag(flagFontSize, true);
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
        applyFlag(flagFontName, true);
    }
}
