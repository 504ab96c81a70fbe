package com.mirafen.chart;

import com.mirafen.border.Cell;
import com.mirafen.graphics.Caption;

/**
 * An editable line and marker style of one chart element (see CellBorder.BorderHolder): its
 * width in points and style, whether it follows the defaults, its label, and the cell and
 * caption views that edit its colours.
 */
public interface ChartHost {

	void setWidthPoints(double width);

	double getWidthPoints();

	void setStyle(short style);

	short getStyle();

	/** The style follows the defaults of its index. */
	boolean isCustom();

	boolean isSupported();

	boolean isEditable();

	String getLabel();

	void setLabel(String label);

	/** The colours are those the defaults give. */
	boolean isDefaultSelected();

	void refresh();

	void commit();

	Cell createCell();

	Caption createCaption();

	boolean isHidden();

	void setHidden(boolean hidden);
}
