package com.mirafen.sheet;

/** A chain between books; marked used while formulas still refer to it. */
public interface Linkable extends ChainEvent {
    void markUsed();
}
