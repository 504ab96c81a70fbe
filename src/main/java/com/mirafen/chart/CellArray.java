/*
 * Adds one extra rotation value, code 92, to the alignment settings and keeps it as a single
 * shared Rotation constant. Export writes the automatic-rotation flag to a CellFormat2 only when
 * the rotation key is marked dirty. Import sets the constant whenever the format reports automatic
 * rotation. Both run after the superclass pass, so for this one case the rotation the base class
 * wrote or read is overridden.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.border.CellAlignment;
import com.mirafen.border.CellFormat2;
import com.mirafen.border.Alignment.Rotation;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class CellArray extends CellAlignment {

    /**
     * This is a single shared instance, and exportTo recognises it with ==. Lookups must therefore
     * hand back this same object, never a new Rotation built from code 92.
     */
    public static final Rotation ROTATION
            = new Rotation((short) 92);

    public CellArray(com.mirafen.border.CellSource cellManager) {
        super(cellManager);
    }

    @Override
    public Copyable newInstance(EvalContext copyinfo) {
        // The copy is built on the context as copied for copyinfo, and the cast requires that copy
        // to be a ChartModel.
        return new CellArray((ChartModel) context.copyFor(copyinfo));
    }

    @Override
    public void copy(CellSink source, EvalContext copyinfo) {
        super.copy(source, copyinfo);
    }

    @Override
    public void exportTo(CellFormat2 style) {
        super.exportTo(style);

        if (isDirtyMask(rotationKey)) {
            // The flag is true only when the current rotation is the very ROTATION object.
            style.setAutoRotation(getRotation() == ROTATION);
        }
    }

    @Override
    public void importFrom(CellFormat2 b) throws CellException {
        super.importFrom(b);

        // When the format is not automatic, the rotation read by the superclass stays.
        if (b.isAutoRotation()) {
            setRotation(ROTATION);
        }
    }

    @Override
    public Rotation rotationFromCode(short code) {
        // Code 92 maps to the shared constant so that the identity check in exportTo holds. Every
        // other code is resolved by the superclass.
        switch (code) {
            case 92:
                return ROTATION;
            default:
                return super.rotationFromCode(code);
        }
    }
}
