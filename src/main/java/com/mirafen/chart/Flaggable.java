package com.mirafen.chart;

/**
 * Renderable that reports two flags, isEnabled and isLocked2.
 */
public interface Flaggable extends Renderable {

    boolean isEnabled();

    boolean isLocked2();
}
