/*
 * Gives a drawn object a position on the sheet grid as fractional column and row numbers, built
 * from whole cell indices plus sub-cell offsets kept by the anchored object. getLeft, getTop,
 * getRight and getBottom read the stored pair back as a double, and setBounds splits a double into
 * the pair. setMode sets the two flags that say whether the object moves or resizes with its
 * cells.
 */
package com.mirafen.sheet;

import com.mirafen.core.FormatException;

public class FloatingObject extends AnchoredObject implements Placement {
	
    public boolean resizable;

    public boolean movable;

    public FloatingObject(){

    }

    /**
     * The two flags are taken from the anchor's fixedPosition and hasAnchor fields as they stand;
     * target is not used here.
     */
    public FloatingObject(ObjectAnchor anchor, Cell target) {
        super.setAnchor(anchor);
        resizable = anchor.fixedPosition;
        movable = anchor.hasAnchor;
    }

    @Override
    public double getLeft() {
        // Example: column 3 with an offset of 512 gives 3 + 512 / 1024 = 3.5.
        return(double)getColumn1() + (double)column1Offset / 1024.0D;
    }

    @Override
    public double getTop() {
        return(double)getRow1() + (double)row1Offset / 256.0D;
    }

    @Override
    public double getRight() {
        return(double)getColumn2() + (double)column2Offset / 1024.0D;
    }

    @Override
    public double getBottom() {
        return(double)getRow2() + (double)row2Offset / 256.0D;
    }

    /**
     * Modes are compared by identity, so only the three Placement constants change anything; any
     * other Mode, or null, leaves both flags as they were.
     */
    @Override
    public void setMode(Mode mode) {
        if(mode == NONE) {
            movable = false;
            resizable = false;
        } else if(mode == MOVE) {
            movable = true;
            resizable = false;
        } else if(mode == MOVE_AND_SIZE) {
            resizable = true;
            movable = true;
        }
    }

    @Override
    public void setBounds(double left, double top, double right, double bottom) throws FormatException {
        // The bounds are truncated to ints for ObjectCopier.validate, and any exception it throws
        // is turned into a FormatException.
        try {
            ObjectCopier.validate((int)top, (int)left, (int)bottom, (int)right);
        } catch(Exception ex) {
            throw new FormatException();
        }
        if(left > right || top > bottom) {
            throw new FormatException();
        } else {
            // column offsets are stored in 1/1024 units, row offsets in 1/256 units
            setColumn1((int)left);
            // Example: left 2.25 gives column 2 and offset (2.25 - 2) * 1024 = 256; top 5.5 gives
            // row 5 and offset 0.5 * 256 = 128.
            column1Offset = (short)(int)((left - (double)getColumn1()) * 1024.0D);
            setColumn2((int)right);
            column2Offset = (short)(int)((right - (double)getColumn2()) * 1024.0D);
            setRow1((int)top);
            row1Offset = (short)(int)((top - (double)getRow1()) * 256D);
            setRow2((int)bottom);
            row2Offset = (short)(int)((bottom - (double)getRow2()) * 256D);
            return;
        }
    }

}//end of FloatingObject
