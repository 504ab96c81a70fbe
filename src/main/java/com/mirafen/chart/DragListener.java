package com.mirafen.chart;

/**
 * Callbacks for one drag: start once, then any number of drag calls, then finish.
 */
public interface DragListener {
    /**
     * Starts a drag at the given position.
     */
    void start(int x2, int y2);

    /**
     * Continues the drag to the given position.
     */
    void drag(int x2, int y2);

    /**
     * Ends the drag.
     */
    void finish();

    /**
     * Returns the cursor to show for this drag.
     */
    int getCursor();

}
