/*
 * Keeps a running total and a count together with the last two values pushed; activeIndex picks
 * secondIndex or firstIndex according to toggled.
 */
package com.mirafen.chart;

class ValueTracker
{
    double total;
    double previous;
    double current;

    int count;

    int firstIndex;
    int secondIndex;
    boolean toggled;

    int activeIndex()
    {
        return toggled ? secondIndex : firstIndex;
    }

    /**
     * Clears the values and the count but leaves firstIndex and secondIndex as they were.
     */
    void reset(boolean toggled)
    {
        this.toggled = toggled;
        this.current = 0;
        this.previous = 0;
        this.total = 0;
        this.count = 0;
    }

    /**
     * Compares the last two pushes; right after reset both are 0, so this gives false.
     */
    boolean hasChanged()
    {
        return previous != current;
    }

    void pushValue(double value)
    {
        previous = current;
        current = value;
    }

}
