/*
 * Renderable marker interface with no members of its own.
 */
package com.mirafen.chart;

public interface Listener extends Renderable {
}
