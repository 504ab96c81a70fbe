package com.mirafen.chart;

import com.mirafen.border.CellFormat2;

/**
 * The entries of a legend, one per series (or per point of a vary-colours series).
 */
public class LegendEntries {

    /** The text format of an entry; getTextFormat is the drawing object holding its font. */
    public static class EntryFormat extends CellFormat2 {
        private final DrawingObject textFormat;

        EntryFormat(DrawingObject textFormat) {
            this.textFormat = textFormat;
        }

        public DrawingObject getTextFormat() {
            return textFormat;
        }
    }

    /**
     * One legend entry: shown or deleted (c:legendEntry/c:delete), with its own text properties
     * when it has an overlay.
     */
    public static class PageListener extends LabelText implements CellValue2 {
        final int index;
        private boolean enabled = true;
        private boolean overlay;
        private final EntryFormat format;

        PageListener(DrawingObject legend, int index) {
            super(legend);
            this.index = index;
            this.format = new EntryFormat(legend);
        }

        @Override
        public void reset() {
            super.reset();
            enabled = true;
            overlay = false;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isActive() {
            return enabled;
        }

        /** Set once the entry got text properties of its own. */
        public void setOverlay(boolean overlay) {
            this.overlay = overlay;
        }

        @Override
        public boolean hasOverlay() {
            return overlay;
        }

        @Override
        public EntryFormat getFormat() {
            return format;
        }

        @Override
        public void applyTo(com.mirafen.border.ViewSettings settings) {
            super.applyTo(settings);
            overlay = true;
        }
    }
}
