/*
 * Renderable marker that adds nothing to Renderable.
 */
package com.mirafen.chart;

public interface Drawable2 extends Renderable {
}
