/*
 * Turns a DrawingML colour element into a TransformColor. parse first locates the colour element,
 * which is either the element passed or its first direct child whose local name is a ColorType,
 * and works out a base rgb from its kind. It then walks the colour's child elements in document
 * order, recording each known transform in the map and applying it to the running rgb. This means
 * each transform acts on the result of the ones before it. The HSL helpers serve the luminance and
 * saturation transforms as well as hslClr.
 */
package com.mirafen.border.color;

import com.mirafen.border.ColorTransform;
import com.mirafen.border.ColorType;
import com.mirafen.border.TransformColor;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a DrawingML colour (a:srgbClr, a:schemeClr, a:sysClr, a:prstClr, a:scrgbClr, a:hslClr)
 * with its transforms (a:alpha, a:lumMod, a:tint, ...). The element passed is either the colour
 * element itself or an element holding one (a:solidFill, a:gs, a:fgClr, ...). The transforms are
 * kept by name and value, and the ones that change the colour (tint, shade, lumMod, lumOff, satMod,
 * satOff, inv, gray) are applied to its rgb; alpha stays in the transform map.
 */
public class ColorParser {
    /** Colours of the default theme by scheme name. */
    private static final String[] SCHEME_NAMES = { "dk1", "lt1", "dk2", "lt2", "accent1", "accent2", "accent3",
            "accent4", "accent5", "accent6", "hlink", "folHlink", "tx1", "bg1", "tx2", "bg2", "phClr" };
    /**
     * Paired by index with SCHEME_NAMES, so both arrays must keep the same length and order;
     * tx1/bg1/tx2/bg2 repeat dk1/lt1/dk2/lt2.
     */
    private static final int[] SCHEME_RGB = { 0x000000, 0xFFFFFF, 0x1F497D, 0xEEECE1, 0x4F81BD, 0xC0504D, 0x9BBB59,
            0x8064A2, 0x4BACC6, 0xF79646, 0x0000FF, 0x800080, 0x000000, 0xFFFFFF, 0x1F497D, 0xEEECE1, 0x000000 };
    /**
     * Paired by index with PRESET_RGB; "gray" and "grey" are both listed so either spelling
     * resolves.
     */
    private static final String[] PRESET_NAMES = { "black", "white", "red", "green", "blue", "yellow", "cyan",
            "magenta", "gray", "grey", "silver", "maroon", "olive", "lime", "navy", "purple", "teal", "orange",
            "aqua", "fuchsia" };
    private static final int[] PRESET_RGB = { 0x000000, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0xFFFF00, 0x00FFFF,
            0xFF00FF, 0x808080, 0x808080, 0xC0C0C0, 0x800000, 0x808000, 0x00FF00, 0x000080, 0x800080, 0x008080,
            0xFFA500, 0x00FFFF, 0xFF00FF };

    /**
     * The colour in or under element, or null when there is none. The resolver and the workbook
     * are the callers' reading context, which scheme colours do not use: they resolve through
     * the default theme.
     */
    public TransformColor parse(Element element, Object resolver, Object workbook) {
        Element colorElem = findColor(element);
        if (colorElem == null) {
            return null;
        }
        TransformColor color = new TransformColor();
        String kind = localName(colorElem);
        // Cannot throw, because findColor only returns elements whose local name equals a
        // ColorType constant.
        color.colorType = ColorType.valueOf(kind);
        int rgb;
        switch (color.colorType) {
        case srgbClr:
            rgb = hex(colorElem.getAttribute("val"));
            break;
        case schemeClr:
            color.colorName = colorElem.getAttribute("val");
            // An unknown scheme name falls back to 0, i.e. black; matching ignores case.
            rgb = lookup(SCHEME_NAMES, SCHEME_RGB, color.colorName);
            break;
        case sysClr:
            color.colorName = colorElem.getAttribute("val");
            // A lastClr attribute wins; otherwise names starting with "window", except windowText,
            // become white, e.g. windowFrame gives 0xFFFFFF and btnFace gives 0.
            rgb = colorElem.hasAttribute("lastClr") ? hex(colorElem.getAttribute("lastClr"))
                    : (color.colorName.startsWith("window") && !color.colorName.equals("windowText") ? 0xFFFFFF : 0);
            break;
        case prstClr:
            color.colorName = colorElem.getAttribute("val");
            rgb = lookup(PRESET_NAMES, PRESET_RGB, color.colorName);
            break;
        case scrgbClr:
            // scRGB channels are linear-light fractions, so each goes through the sRGB curve, e.g.
            // r="100000" gives 1.0 and then 255.
            rgb = toSrgb(pct(colorElem, "r")) << 16 | toSrgb(pct(colorElem, "g")) << 8 | toSrgb(pct(colorElem, "b"));
            break;
        default:
            // Hue is stored in 60000ths of a degree, e.g. 7200000 is 120 degrees; with sat and lum
            // at 100% and 50% this yields 0x00FF00.
            rgb = hslToRgb(intAttr(colorElem, "hue") / 60000.0, pct(colorElem, "sat"), pct(colorElem, "lum"));
            break;
        }
        NodeList children = colorElem.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element) {
                Element t = (Element) node;
                ColorTransform transform;
                try {
                    // Children that are not ColorTransform names are skipped rather than failing
                    // the whole colour.
                    transform = ColorTransform.valueOf(localName(t));
                } catch (IllegalArgumentException unknown) {
                    continue;
                }
                // Transforms without a val, such as inv or gray, record 0, which apply ignores for
                // them.
                int value = t.hasAttribute("val") ? intAttr(t, "val") : 0;
                color.transforms.put(transform, value);
                // Order matters: each transform starts from the rgb the previous one produced.
                rgb = apply(transform, value, rgb);
            }
        }
        color.rgb = rgb;
        color.setRgb(rgb);
        return color;
    }

    private static Element findColor(Element element) {
        if (element == null) {
            return null;
        }
        if (isColor(element)) {
            return element;
        }
        // Only direct children are searched, and the first colour child wins.
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node node = children.item(i);
            if (node instanceof Element && isColor((Element) node)) {
                return (Element) node;
            }
        }
        return null;
    }

    private static boolean isColor(Element element) {
        String name = localName(element);
        for (ColorType type : ColorType.values()) {
            if (type.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static String localName(Element element) {
        String name = element.getNodeName();
        // With no prefix, indexOf returns -1, so the whole name is kept.
        return name.substring(name.indexOf(':') + 1);
    }

    private static int lookup(String[] names, int[] values, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        return 0;
    }

    private static int hex(String s) {
        try {
            // An absent attribute reads as an empty string, which fails to parse and yields black.
            return Integer.parseInt(s.trim(), 16) & 0xFFFFFF;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int intAttr(Element e, String name) {
        try {
            // Missing or non-numeric attributes read as 0.
            return Integer.parseInt(e.getAttribute(name).trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** A percentage attribute (100000 = 100%) as 0 to 1. */
    private static double pct(Element e, String name) {
        // Accepts both "50%" and "50000"; each gives 0.5.
        String s = e.getAttribute(name).trim();
        if (s.endsWith("%")) {
            return Double.parseDouble(s.substring(0, s.length() - 1)) / 100.0;
        }
        return s.isEmpty() ? 0 : Integer.parseInt(s) / 100000.0;
    }

    /** Linear light 0 to 1 to an sRGB channel 0 to 255. */
    private static int toSrgb(double linear) {
        double v = Math.max(0, Math.min(1, linear));
        // The standard sRGB transfer function, e.g. linear 0.5 becomes about 0.735 and then 188.
        v = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1 / 2.4) - 0.055;
        return (int) Math.round(v * 255);
    }

    private static int apply(ColorTransform transform, int value, int rgb) {
        // Values are in 1000ths of a percent, so 100000 means a factor of 1.
        double f = value / 100000.0;
        double[] hsl = rgbToHsl(rgb);
        switch (transform) {
        case lumMod:
            return hslToRgb(hsl[0], hsl[1], hsl[2] * f);
        case lumOff:
            return hslToRgb(hsl[0], hsl[1], hsl[2] + f);
        case satMod:
            return hslToRgb(hsl[0], hsl[1] * f, hsl[2]);
        case satOff:
            return hslToRgb(hsl[0], hsl[1] + f, hsl[2]);
        case tint:
            // Tint moves toward white by the complement, e.g. tint 40000 moves 60% of the way,
            // turning channel 0 into 153.
            return mixChannels(rgb, 0xFFFFFF, 1 - f);
        case shade:
            // Shade 75000 moves 25% toward black, e.g. a channel of 200 becomes 150.
            return mixChannels(rgb, 0x000000, 1 - f);
        case inv:
            return ~rgb & 0xFFFFFF;
        case gray: {
            int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
            // Luma weights; pure red 0xFF0000 becomes grey level 76.
            int y = (int) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
            return y << 16 | y << 8 | y;
        }
        default:
            return rgb;
        }
    }

    /** Moves each channel of rgb the fraction f of the way to target. */
    private static int mixChannels(int rgb, int target, double f) {
        int result = 0;
        // Shifts 0, 8 and 16 handle blue, green and red in turn, each rounded separately.
        for (int shift = 0; shift < 24; shift += 8) {
            int c = rgb >> shift & 0xFF;
            int t = target >> shift & 0xFF;
            result |= (int) Math.round(c + (t - c) * f) << shift;
        }
        return result;
    }

    /**
     * Returns hue in degrees in [0, 360) with saturation and lightness in [0, 1]; greys give hue 0
     * and saturation 0.
     */
    static double[] rgbToHsl(int rgb) {
        double r = (rgb >> 16 & 0xFF) / 255.0, g = (rgb >> 8 & 0xFF) / 255.0, b = (rgb & 0xFF) / 255.0;
        double max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        double l = (max + min) / 2, h = 0, s = 0;
        double d = max - min;
        if (d > 0) {
            s = l > 0.5 ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                // Adding 6 keeps the hue non-negative when blue exceeds green on the red sector.
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h *= 60;
        }
        return new double[] { h, s, l };
    }

    static int hslToRgb(double h, double s, double l) {
        // Clamping lets lumOff, lumMod or satMod overshoot without producing channels outside 0 to
        // 255.
        s = Math.max(0, Math.min(1, s));
        l = Math.max(0, Math.min(1, l));
        double c = (1 - Math.abs(2 * l - 1)) * s;
        // Wraps any hue, negative ones included, into [0, 360) and then into a sector from 0 to 6.
        double hp = ((h % 360) + 360) % 360 / 60;
        double x = c * (1 - Math.abs(hp % 2 - 1));
        double r = 0, g = 0, b = 0;
        if (hp < 1) { r = c; g = x; } else if (hp < 2) { r = x; g = c; } else if (hp < 3) { g = c; b = x; }
        else if (hp < 4) { g = x; b = c; } else if (hp < 5) { r = x; b = c; } else { r = c; b = x; }
        // m lifts all channels to the requested lightness, e.g. h 120, s 1, l 0.5 gives c 1, m 0
        // and the result 0x00FF00.
        double m = l - c / 2;
        return (int) Math.round((r + m) * 255) << 16 | (int) Math.round((g + m) * 255) << 8 | (int) Math.round((b + m) * 255);
    }
}
