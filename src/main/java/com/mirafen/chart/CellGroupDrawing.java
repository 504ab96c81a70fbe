/*
 * Serves as the drawing object behind the group bands: it has no parent, cannot be copied, and
 * takes a copy of the factory's default text style as its cell. Initialization runs the base setup
 * first and then replaces the fill values and turns off two layout flags, word wrap among them.
 */
package com.mirafen.chart;

import com.mirafen.border.TextStyle;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class CellGroupDrawing extends DrawingObject {

    CellGroupDrawing(CellEnvironment environment) {
        super(environment);
    }

    @Override
    public Copyable createCopy(EvalContext info) {
        // Copying is not supported, so any attempt to create a copy throws
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public void copyBase(CellSink source, EvalContext info) {
        super.copyBase(source, info);
    }

    @Override
    public void initialize(boolean idrawing, boolean idrawingref) {

        super.initialize(idrawing, idrawingref);

        // This runs after the base initialization, so these fill values and layout flags replace
        // whatever the base set.
        fill.update(1, 12, 30, false);

        this.layoutProps.setBit7(false);
        this.layoutProps.setWordWrap(false);
    }

    @Override
    TextStyle defaultCell() {
        return copyCell(getFactory().getDefaultTextStyle());
    }

    @Override
    DrawingObject getParent() {
        return null;
    }

    @Override
    int defaultCellIndex() {
        return 23;
    }

}
