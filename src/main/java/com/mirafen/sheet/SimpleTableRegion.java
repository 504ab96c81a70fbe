/*
 * Places an overlay over a fixed rectangle of a sheet, built with the formulaRegion flags and the
 * value 60. It can be rotated or flipped only in modes that set particular bits, and an actual
 * rotation always fails.
 */
package com.mirafen.sheet;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.RecordTypes;

public class SimpleTableRegion extends BasicOverlay {

    public SimpleTableRegion(Cell sheet, int left, int top, int right, int bottom) {
        super(sheet, left, top, right, bottom, formulaRegion, 60);
    }//end of SimpleTableRegion()

    @Override
    public Copyable newInstance(EvalContext copyinfo) {

        CopyContext target = (CopyContext) copyinfo;

        // A copy goes to the copy context's target sheet when one is named, and otherwise to this
        // region's own sheet, keeping the same four bounds.
        Cell target2 = (target.hasTargetSheet()) ? target.getTargetSheet() : this.getTarget();

        return new SimpleTableRegion(target2, this.getLeft(), this.getTop(), this.getRight(), this.getBottom());

    }//end of newInstance()

    @Override
    public boolean canRotate(short rotateMode) {
        // The superclass must allow the mode and bit 4 must be set; for example mode 4 passes only
        // if the superclass agrees, and mode 2 never passes.
        return super.canRotate(rotateMode) && ((rotateMode & 4) != 0);
    }//end of canRotate()

    @Override
    public boolean canFlip(short flipMode) {
        // Same rule as canRotate, with bit 1 in place of bit 4.
        return super.canFlip(flipMode) && ((flipMode & 1) != 0);
    }//end of canFlip()

    @Override
    public void onRotate(Overlay.Edit commit) throws RecordTypes {
        // Every rotation attempt throws, with the FORMULA_RECORD code.
        throw new RecordTypes(RecordTypes.FORMULA_RECORD);
    }//end of onRotate()

}//end of SimpleTableRegion
