package com.mirafen.view;

/**
 * The document that a CellView shows.
 */
public interface Book {
}
