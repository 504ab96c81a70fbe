/*
 * A drawing object whose parent, from which it inherits style and color index when it has none of
 * its own, is picked by a kind code set at construction and carried over by copyBase.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class ChildDrawingObject extends DrawingObject {

    @Override
    public Copyable createCopy(EvalContext parentModelContext) {
        return new ChildDrawingObject(this, parentModelContext);
    }

    @Override
    public void copyBase(CellSink newValue, EvalContext parentModelContext) {
        kind = ((ChildDrawingObject) newValue).kind;
        super.copyBase(newValue, parentModelContext);
    }

    protected ChildDrawingObject(ChildDrawingObject original, EvalContext parentModelContext) {
        super(original, parentModelContext);
    }

    ChildDrawingObject(CellEnvironment env, short kind) {
        super(env);
        this.kind = kind;
    }

    @Override
    DrawingObject getParent() {
        DrawingObject result;

        // Kind 1 selects the slice's secondary object; every other value, 0 or 2 alike, falls to
        // slice.defaults.base.
        switch (kind) {
            case 1:
                result = slice.secondaryObject;
                break;
            default:
                result = slice.defaults.base;
        }
        return result;
    }

    private short kind;
}
