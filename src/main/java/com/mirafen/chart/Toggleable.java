package com.mirafen.chart;

import com.mirafen.core2.GraphicElement;

/**
 * An element that can be applied in one step, as a highlight is turned on.
 */
public interface Toggleable extends GraphicElement {
    /** Applies the element's state to its owner. */
    void apply();
}
