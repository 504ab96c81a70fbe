package com.mirafen.drawing;

import com.mirafen.border.Palette;
import com.mirafen.border.PaletteColor;
import com.mirafen.model.ColorUtil;

/**
 * Converts between palette colors and the color descriptors that shape properties store.
 */
public final class ColorConverter {
    private ColorConverter() {
    }

    /**
     * The descriptor of a palette color value (an index or an explicit rgb).
     */
    public static int encode(Palette palette, int color) {
        return ColorUtil.toPaletteCode(palette, color);
    }

    /**
     * The rgb of a descriptor; system colors take the rgb of the palette index defIndex.
     */
    public static int decode(Palette palette, int descriptor, int defIndex) {
        return ColorUtil.resolveIndex(palette, descriptor, palette.resolve(defIndex)) & 0xFFFFFF;
    }

    /**
     * The rgb of a palette color; an automatic color takes the rgb of the palette index defIndex.
     */
    public static int toRgb(Palette palette, PaletteColor color, int defIndex) {
        if (color.isAuto()) {
            return palette.resolve(defIndex) & 0xFFFFFF;
        }
        if (color.isIndexOnly()) {
            return palette.resolve(color.getIndex() & 0xFF) & 0xFFFFFF;
        }
        return color.getRgb() & 0xFFFFFF;
    }
}
