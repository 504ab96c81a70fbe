package com.mirafen.drawing;

/**
 * A fill that is kept outside the shape properties and written into them when the fill is used,
 * such as a picture in the drawing's blip store.
 */
public abstract class FillStyle {
    /**
     * Writes this fill's reference into the shape properties.
     */
    public abstract void applyTo(ShapeProperties properties);
}
