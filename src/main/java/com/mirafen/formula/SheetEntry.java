package com.mirafen.formula;

import com.mirafen.core.Slot;

/** One sheet of a workbook node, by name; its slot is the sheet's index in the node. */
public class SheetEntry extends Slot {
    public String name;

    public SheetEntry(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SheetEntry && name != null && name.equalsIgnoreCase(((SheetEntry) other).name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toUpperCase().hashCode();
    }
}
