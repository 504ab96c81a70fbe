package com.mirafen.format;

/**
 * The context in which the parts of a chart are formatted, as the book of the chart supplies it
 * to its elements.
 */
public interface FormatContext {
    /**
     * The preset formats of the table, by position.
     */
    FormatInfo get(int index);

    int size();

    /**
     * The position of the preset whose id is id, or -1.
     */
    default int indexOf(com.mirafen.core.Guid id) {
        for (int i = 0; i < size(); i++) {
            if (get(i).getId().sameAs(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The preset whose id is id, or null.
     */
    default FormatInfo find(com.mirafen.core.Guid id) {
        int i = indexOf(id);
        return i < 0 ? null : get(i);
    }
}
