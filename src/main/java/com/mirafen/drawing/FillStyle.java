package com.mirafen.drawing;

/**
 * The style of a fill that is kept outside a shape's properties and linked to them, such as a
 * picture of the drawing's blip store (FillReference).
 */
public interface FillStyle {
}
