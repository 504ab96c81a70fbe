package com.mirafen.drawing;

/**
 * Where the colours of a gradient come from: both the foreground and the background colour, or
 * the foreground colour alone fading out to transparent.
 */
public enum FillSource {
    TwoColors, OneColor
}
