package com.mirafen.model;

import com.mirafen.border.Palette;

/**
 * Supplies the palette through which color descriptors are resolved.
 */
public interface ColorContext
{
    Palette palette();
}
