package com.mirafen.sheet;

/** A registration that reports changes of a formula or of a range until it is removed. */
public interface Watcher {
    /** Stops watching. */
    void remove();
}
