package com.mirafen.chart;

import com.mirafen.border.Region;

/**
 * A part of the chart that the pointer can hit: it reports whether it is enabled, what it is
 * (type code, description, indices of the series and point it shows), the area it covers, and
 * the drag listener that moves or resizes it.
 */
public interface Drawable {

    boolean isEnabled();

    /**
     * True when a drag may start on this part; the drag then comes from createDragListener.
     */
    default boolean isFixed() {
        return this.isMovable();
    }

    default boolean isMovable() {
        return false;
    }

    /**
     * The listener that handles a drag on this part, or null for a part that does not drag.
     */
    default DragListener hitTest(DelayedTask task) {
        return null;
    }

    default DragListener createDragListener(DelayedTask task) {
        return this.hitTest(task);
    }

    /**
     * Writes the series and point indices of what this part shows; -1 where it shows none.
     */
    default void getIndices(int[] indices) {
        java.util.Arrays.fill(indices, -1);
    }

    /**
     * Writes the size of this part; 0 where it has none of its own.
     */
    default void getSizeInto(int[] size) {
        java.util.Arrays.fill(size, 0);
    }

    /**
     * Adds the area of this part to region.
     */
    default void draw(Region region) {
        this.addToRegion(region);
    }

    /**
     * Adds the area of the part's items to region. A part without items of its own adds nothing.
     */
    default void addToRegion(Region region) {
    }

    /**
     * The model object this part stands for.
     */
    default Object getTarget() {
        return this;
    }

    /**
     * A text naming the part for the user, or null when the part has none.
     */
    default String getDescription() {
        return null;
    }

    /**
     * The element type code of the part; 0 for a part of no particular type.
     */
    default short getTypeCode() {
        return 0;
    }
}
