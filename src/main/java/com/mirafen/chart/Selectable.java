/*
 * Graphic element whose selected flag and style ID can be set.
 */
package com.mirafen.chart;

import com.mirafen.core2.GraphicElement;

public interface Selectable extends GraphicElement {

    void setSelected(boolean selected);

	void setStyle(short styleID); 
}
