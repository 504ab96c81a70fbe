package com.mirafen.sheet;

/**
 * A row's cells as the lookup functions read them (cells, size()).
 */
public class RowData extends CellStore {
}
