package com.mirafen.model;

/**
 * A border line style, known by its code (see BorderStyles).
 */
public final class BorderStyle
{
    private final short code;

    BorderStyle(short code)
    {
        this.code = code;
    }

    public short getCode()
    {
        return code;
    }
}
