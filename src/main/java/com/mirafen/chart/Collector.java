/*
 * Renderable that takes a style ID, selects items in bulk and returns them.
 */
package com.mirafen.chart;

import java.util.ArrayList;

public interface Collector extends Renderable {
	void setStyle(short styleID);

    void setItemsSelected(boolean selected);

    ArrayList collectItems();
}
