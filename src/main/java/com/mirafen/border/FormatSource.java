package com.mirafen.border;

/**
 * The owner of a cell format part: it supplies the palette the part resolves its colors with.
 */
public interface FormatSource extends CellSource {
}
