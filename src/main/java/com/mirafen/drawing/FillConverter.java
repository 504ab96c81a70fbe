package com.mirafen.drawing;

/**
 * Turns the gradient settings kept by a chart style into the values a FillBuilder takes. Unset
 * ends give the default direction, top to bottom.
 */
public final class FillConverter {
    private FillConverter() {
    }

    public static GradientSpec.Start convertStart(GradientSpec.Start start) {
        return start != null ? start : new GradientSpec.Start(0, 0);
    }

    public static GradientSpec.End convertEnd(GradientSpec.End end) {
        return end != null ? end : new GradientSpec.End(0, 1);
    }

    /**
     * Variants 0 to 3 (see FillInfo); other indexes wrap around, a negative one counts from 3.
     */
    public static int convertIndex(int index) {
        return ((index % 4) + 4) % 4;
    }
}
