package com.mirafen.formula;

import com.mirafen.core.Slot;

/** A defined name of an external workbook node: the name and the sheet it is local to (-1 global). */
public class NameEntry extends Slot {
    public final String name;
    public final String scope;
    public final int sheetIndex;

    public NameEntry(String name, String scope, int sheetIndex) {
        this.name = name;
        this.scope = scope;
        this.sheetIndex = sheetIndex;
    }

    boolean matches(String name, String scope, int sheetIndex) {
        return this.name.equalsIgnoreCase(name) && this.sheetIndex == sheetIndex
            && (this.scope == null ? scope == null : this.scope.equalsIgnoreCase(scope));
    }
}
