/*
 * Keeps the CellContext passed to its protected constructor in a final private field.
 */
package com.mirafen.core;

public class SheetHolder {
    private final CellContext sheet;
    
    protected SheetHolder(CellContext sheet) {
        this.sheet = sheet;
    }
}
