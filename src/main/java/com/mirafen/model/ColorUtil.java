package com.mirafen.model;

import com.mirafen.border.Palette;
import com.mirafen.border.PaletteColor;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatException;
import com.mirafen.core2.Book;

/**
 *  Static helpers for copying books and for
 *  converting color descriptors.
 */
public
class ColorUtil extends CopyUtil
{        
    public static EvalContext newContext(Book l, Book r)
    {
        EvalContext c = new EvalContext();
        // The book is copied before its sheets, using the same context.
        copyInto(c, l, r);
        return c;
    }

    public static void copyInto(EvalContext c, Book l, Book r)
    {
        l.copyFrom(r, c);
        l.sheets.copyFrom(r.sheets, c);
    }    
    public static final BorderStyle styleFor(short line) throws FormatException
    {
        switch(line)
        {
            // -1 means no border; values other than -1 and 1 to 4 throw FormatException.
            case -1:
                return null;
            case 1:
                return BorderStyles.STYLE_1;
            case 2:
                return BorderStyles.STYLE_2;
            case 3:
                return BorderStyles.STYLE_3;
            case 4:
                return BorderStyles.STYLE_4;
            default:
                break;
        }

        throw new FormatException();
    }
    /*
     * Swaps the lowest and the third byte (red and blue)
     */
    public static final int swapRedBlue(int c)
    {
        // The top and second bytes stay. Example: 0xAA112233 becomes 0xAA332211.
        c = (c & 0x000000ff) << 16 | (c & ~0x00ff00ff) |(c & 0x00ff0000) >>> 16;
        return c;
    }
    
    /**
     * Maps a color descriptor to a palette index. Palette
     * references are returned as indexes, RGB values are
     * matched to the nearest palette entry.
     */
    public static final int resolveColor(Palette c, int color, int def)
    {
        // The top byte selects the descriptor kind.
        switch(color & 0xff000000) {
            case 0x01000000:
                return def;
            
            case 0x04000000:
                return def;
                             
            case 0x08000000:
            case 0x10000000:
                color = color & 0x00FFFFFF;
                // Only 64 and 65 are remapped, to 0 and 1; other indexes pass through.
                if(color > 63 && color <= 65) color = 0 + (color - 63 - 1);
                return color;        
           
            default: // RGB descriptor
                        // The channels are swapped before the nearest palette entry is matched.
                        color = swapRedBlue(color & 0x00FFFFFF);                                    
                        return c.findNearest(color, def);
        }
    }
    /**
     * Determine if a descriptor is a palette reference that resolves to index 0 or 1
     */
    public static final boolean isIndexed(Palette palette, int color) {
        // The default of 5 lies outside 0 to 1, so an unresolved value never counts as indexed.
        return isPaletteRef(color) && isValidIndex(resolveColor(palette, color, 5));
    }
    /**
     * Determine if the index is 0 or 1
     */
    public static final boolean isValidIndex(int index) {
        return index >= 0 && index <= 1;
    }
    /**
     * Determine if this color descriptor is a palette
     * reference or an RGB value. Note this is an
     * inexpensive check and returns true even for
     * invalid palette references.
     */
    public static final boolean isPaletteRef(int c)
    {
        return (c & 0xff000000) == 0x10000000 || (c & 0xff000000) == 0x08000000;
    }
    /**
     * Resolve a color descriptor using the palette of the given context.
     */
        public static int resolveColor(ColorContext c, int color, int def)
        {
                // Unlike the Palette overload, this resolves to RGB through resolveIndex, not to a
                // palette index.
                return resolveIndex(c.palette(), color, def);
        }
    /**
     * Resolve a PaletteColor to RGB for rendering. Index colors are resolved through the
     * palette; explicit RGB colors are returned as-is.
     */
    public static int resolveColor(Palette palette, PaletteColor c, int def)
    {
            if(c.isIndexOnly())
            {
                    return resolveIndex(palette, c.getIndex(), def);
            }            
            return c.getRgb();
    }
    /**
     * Maps a color descriptor to RGB, resolving
     * palette references through the palette.
     */
    public static int resolveIndex(Palette f, int index, int def)
    {
        switch(index & 0xff000000)
        {
            case 0x01000000:
                return def;

            case 0x04000000:
                return def;

            case 0x08000000:
            case 0x10000000:
            {
                index = index & 0x00FFFFFF;
                // Any index above 63 is shifted down by 64, e.g. 70 becomes 6, not just 64 and 65.
                if(index > 63) index = index - 63 - 1;

                return f.resolve(index);
            }
            default:
                index = index & 0x00FFFFFF;
                index = swapRedBlue(index);
                return index;
        }
    }

    /**
     * The 24-bit rgb of a color descriptor, palette references resolved through the context's
     * palette; system colors (0x01 and 0x04 kinds) give def.
     */
    public static int argbOf(ColorContext c, int color, int def)
    {
        return resolveColor(c, color, def) & 0x00FFFFFF;
    }

    /**
     * The color descriptor of a palette index.
     */
    public static int paletteColor(Palette f, int index)
    {
        return toPaletteCode(f, index);
    }

    /**
         * Map a Palette color value to a color descriptor
         */
    public static int toPaletteCode(Palette f, int color) {
        
            // Addition binds tighter than |, so this is (color + 64) | 0x08000000. An RGB result
            // has its top byte cleared, so it is read back as RGB.
            if(Palette.isAuto(color)) return color + 63 + 1 | 0x8000000;                        
            if(Palette.isCustom(color)) return color | 0x8000000;
            if(Palette.isIndex(color)) color = f.resolve(color);       
            color = swapRedBlue(color);
            return color & 0x00FFFFFF;
    }
}
