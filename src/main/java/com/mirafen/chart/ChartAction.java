package com.mirafen.chart;

/**
 * Actions on chart elements that can be switched on and off, such as up/down bars.
 */
public interface ChartAction {

    /**
     * A switchable element: setState(true) turns it on.
     */
    interface CellAction {
        void setState(boolean state);
    }
}
