package com.mirafen.format;

/**
 * The context in which the parts of a chart are formatted, as the book of the chart supplies it
 * to its elements.
 */
public interface FormatContext {
}
