package com.mirafen.sheet;

import com.mirafen.core.CellValue;
import com.mirafen.formula.Formula;

/**
 * The calculation node of a defined name: the name's formula, its cached value (a formula.Cell
 * held as value), the level of its deepest input and the stamp of the pass that computed it.
 */
public class CellNode {
    public CellValue value;
    Formula formula;
    int level;
    int stamp;

    public CellNode(Formula formula, CellValue value) {
        this.formula = formula;
        this.value = value;
    }

    public Formula getFormula() { return formula; }
    public void setFormula(Formula formula) { this.formula = formula; stamp = 0; }
    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    /** Stores the level as computed (a 16-bit unsigned value). */
    public void storeLevel(char level) { this.level = level; }
    public int getStamp() { return stamp; }
    public void setStamp(int stamp) { this.stamp = stamp; }
}
