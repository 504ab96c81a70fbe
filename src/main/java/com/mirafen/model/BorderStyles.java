package com.mirafen.model;

/**
 * The border line styles by code: 1 thin, 2 medium, 3 dashed, 4 dotted. Each code has one shared
 * instance, so styles compare by identity.
 */
public final class BorderStyles
{
    private BorderStyles()
    {
    }

    public static final BorderStyle STYLE_1 = new BorderStyle((short) 1);
    public static final BorderStyle STYLE_2 = new BorderStyle((short) 2);
    public static final BorderStyle STYLE_3 = new BorderStyle((short) 3);
    public static final BorderStyle STYLE_4 = new BorderStyle((short) 4);
}
