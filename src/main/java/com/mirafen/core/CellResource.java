package com.mirafen.core;

/**
 * A merge member that holds resources of its own: a policy that drops it releases it, which
 * disposes of it unless the copy context is shared.
 */
public interface CellResource extends CellSink {
}
