package com.mirafen.chart;

import com.mirafen.border.Box;

/**
 * A chart element made of an array of entries (element type 12) that lays the entries out
 * itself after it was resized.
 */
public interface ArrayCollector {

    /**
     * Grows bounds to cover the element and all its entries.
     */
    void extendBounds(Box bounds);

    /**
     * Lays the entries out again in the element's new bounds.
     */
    void relayout();
}
