package com.mirafen.sheet;

public interface Watcher {
}
