package com.mirafen.chart;

/**
 * Renderable that reports two flags, isEnabled and isLocked.
 */
public interface Flaggable extends Renderable {

    boolean isEnabled();

    boolean isLocked();
}
