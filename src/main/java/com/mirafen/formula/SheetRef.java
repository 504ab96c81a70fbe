package com.mirafen.formula;

import com.mirafen.core.Slot;

/** The sheet part of a 3-D reference: a workbook node and a range of its sheets by index. */
public class SheetRef extends Slot {
    public CellNode node;
    public short firstSheet;
    public short lastSheet;

    public SheetRef(CellNode node, int firstSheet, int lastSheet) {
        this.node = node;
        this.firstSheet = (short) firstSheet;
        this.lastSheet = (short) lastSheet;
    }

    /** The sheet name (or names joined with a colon) of the reference, without quotes. */
    String sheetText() {
        if (node == null || firstSheet < 0 || firstSheet >= node.getSheetCount()) {
            return "#REF";
        }
        String first = node.getSheetEntry(firstSheet).name;
        if (lastSheet == firstSheet || lastSheet < 0 || lastSheet >= node.getSheetCount()) {
            return first;
        }
        return first + ":" + node.getSheetEntry(lastSheet).name;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SheetRef)) {
            return false;
        }
        SheetRef ref = (SheetRef) other;
        return ref.node == node && ref.firstSheet == firstSheet && ref.lastSheet == lastSheet;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(node) * 31 + firstSheet * 17 + lastSheet;
    }
}
