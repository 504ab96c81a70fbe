/*
 * Marker type for registrations that adds nothing to CellSink.
 */
package com.mirafen.core;

public interface Registration extends CellSink {

}
