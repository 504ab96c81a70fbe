package com.mirafen.chart;

/**
 * The manual layout of a chart element (c:manualLayout): a position and a size that override
 * the automatic layout when they are not valid any more.
 */
public interface ManualLayout {

    StateAccessor createAccessor();

    /**
     * Read access to the position and size of a manually laid out element. The size counts as
     * known (hasWidth/hasHeight) only when it was set explicitly.
     */
    interface StateAccessor {

        boolean isPositionValid();

        boolean isSizeValid();

        boolean hasWidth();

        boolean hasHeight();

        double requireWidth();

        double requireHeight();

        double getWidth();

        double getHeight();

        double getLeftX();

        double getTopY();
    }
}
