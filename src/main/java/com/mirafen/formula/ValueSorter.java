package com.mirafen.formula;

import com.mirafen.core.CellValue;

/** Sorts the first count values of a row by number (LARGE and SMALL keep their k values sorted). */
final class ValueSorter {
    private ValueSorter() {
    }

    static void sortValues(CellValue[] values, int count, boolean descending) {
        BaseFunction.sortValues(values, count, descending);
    }
}
