package com.mirafen.chart;

/**
 * The resolved entry list of a legend, as written to c:legendEntry: each entry knows its position.
 */
public class LegendEntryList {

    /** The position of an entry and the drawing object of its format. */
    public static class Index {
        private final int value;
        private final DrawingObject format;

        Index(int value, DrawingObject format) {
            this.value = value;
            this.format = format;
        }

        public int getValue() {
            return value;
        }

        public DrawingObject getFormat() {
            return format;
        }
    }

    public static class PageListener extends LegendEntries.PageListener {

        PageListener(DrawingObject legend, int index) {
            super(legend, index);
        }

        public Index getIndex() {
            return new Index(index, getOwner());
        }
    }
}
