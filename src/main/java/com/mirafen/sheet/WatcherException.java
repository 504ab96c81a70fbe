package com.mirafen.sheet;

/** A watcher could not be registered (the formula has no references to watch). */
public class WatcherException extends Exception {
    public WatcherException(String message) {
        super(message);
    }
}
