package com.mirafen.formula;

import com.mirafen.core.CellSink;

import java.util.ArrayList;

/** Keeps one instance of each distinct value (values compare with CellSink.compare). */
final class InternTable {
    private final ArrayList<CellSink> items = new ArrayList<>();

    /** The stored value equal to item, or item itself after it is stored. */
    CellSink intern(CellSink item) {
        for (CellSink existing : items) {
            if (existing.getClass() == item.getClass() && existing.compare(item) == 0) {
                return existing;
            }
        }
        items.add(item);
        return item;
    }

    int size() {
        return items.size();
    }

    void clear() {
        items.clear();
    }
}
