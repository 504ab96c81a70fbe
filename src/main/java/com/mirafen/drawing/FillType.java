package com.mirafen.drawing;

/**
 * How a fill description paints its area.
 */
public enum FillType {
    None, Solid, Gradient
}
