/*
 * Lets callers read and set an object's bounds as fractional grid positions and choose how it
 * follows its cells, through three distinct Mode instances.
 */
package com.mirafen.sheet;

import com.mirafen.core.FormatException;
import com.mirafen.core.TypeTag;
import com.mirafen.sheet.Drawable;

public interface Placement {

    public final static Mode MOVE_AND_SIZE = new Mode();

    public final static Mode MOVE = new Mode();

    public final static Mode NONE = new Mode();

    double getLeft();

    double getTop();

    double getRight();

    double getBottom();

    void setMode(Mode mode);

    void setBounds(double left, double top, double right, double bottom) throws FormatException;
    
    /**
     * Carries no data; each constant is a separate instance and is told apart by reference.
     */
    public static final class Mode extends TypeTag {

    }

}//end of Placement
