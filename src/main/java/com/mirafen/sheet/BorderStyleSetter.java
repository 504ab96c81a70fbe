/*
 * A range operation that writes the given border style into each format data record; instance
 * records are only flagged as changed and keep their style.
 */
package com.mirafen.sheet;

import com.mirafen.core.Criteria;

class BorderStyleSetter extends RangeOperation {
    Criteria target;

    BorderStyleSetter(Cell cell, CellRange range, Criteria borderStyle) {
        super(cell, range);
        target = borderStyle;
    }

    @Override
    public void applyToInstance(ShapeRecord formatInst) {
        formatInst.changed = true;
    }

    @Override
    public void applyToData(ShapeRecord formatData) {
        formatData.borderStyle = target;
        formatData.changed = true;
    }
}
