package com.mirafen.chart;

/**
 * A series model's reference to the formats it is drawn with: its cell style, whose entries are
 * looked up by the model's style index, and its alignment.
 */
public interface Ref {

	CellStyle getCellStyle();

	CellAlignment getAlignment();
}
