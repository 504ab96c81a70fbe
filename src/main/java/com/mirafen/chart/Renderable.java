/*
 * Graphic element with a CellLabelled side that can be told to render at once.
 */
package com.mirafen.chart;

import com.mirafen.core2.GraphicElement;

public interface Renderable extends CellLabelled, GraphicElement {

    void renderNow();
}
