/*
 * Marker that combines Renderable and Toggleable and declares nothing more.
 */
package com.mirafen.chart;

public interface ChartHandler extends Renderable, Toggleable {
}
