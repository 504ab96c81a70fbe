package com.mirafen.sheet;

import com.mirafen.border.CellFormat2;

/**
 * Keeps count of the formats of the notes shown in a sheet view, so the view knows which formats
 * are in use.
 */
public interface Viewport {

	void applyFormat(CellFormat2 format);

	void updateFormat(CellFormat2 format);

	void removeFormat(CellFormat2 format);

	/** How many shown notes use the format. */
	int getUseCount(CellFormat2 format);
}
