/*
 * Marker interface over GraphicElement that declares no methods.
 */
package com.mirafen.chart;

import com.mirafen.core2.GraphicElement;

public interface Tracker extends GraphicElement {

}
