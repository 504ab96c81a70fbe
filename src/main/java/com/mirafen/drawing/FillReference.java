package com.mirafen.drawing;

/**
 * A fill that uses a picture of the drawing's blip store: the fill blip property (390) gets the
 * blip's data, whose id the fill's owner looks up in the store again.
 */
public class FillReference implements FillStyle {
    private final UnitRef unit;

    public FillReference(UnitRef unit) {
        this.unit = unit;
    }

    /**
     * Writes the reference into the shape properties.
     */
    public void applyTo(ShapeProperties properties) {
        properties.setComplex((short) 390, unit.getBlipData());
    }
}
