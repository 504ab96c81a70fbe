package com.mirafen.chart;

/**
 * What an element list belongs to: its axis group, whose primacy enables the list, and the
 * layout surface it is drawn on.
 */
public interface BandOwner {

    CellRange getBook();

    GridSheet getSheet();
}
