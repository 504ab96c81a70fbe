package com.mirafen.chart;

/**
 * View state of a chart sheet: the band taken by the scroll controls (empty while the view
 * does not scroll).
 */
public class SheetState {

    private final ScrollBounds scrollBounds = new ScrollBounds();

    public ScrollBounds getScrollBounds() {
        return scrollBounds;
    }
}
