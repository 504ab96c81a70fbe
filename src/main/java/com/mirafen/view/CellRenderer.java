package com.mirafen.view;

/**
 * What a CellFactory gives to paint one cell object of a sheet (none when the factory paints the
 * cell itself).
 */
public interface CellRenderer {
}
