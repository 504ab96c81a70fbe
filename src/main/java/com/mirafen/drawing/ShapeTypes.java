/*
 * Named holders for the shape kind codes 0, 1, 2, 3, 4, 9 and 19 that ShapeCell's status switches
 * on.
 */
package com.mirafen.drawing;

public interface ShapeTypes {
    ScratchHolder BASIC = new ScratchHolder((short)0);
    ScratchHolder LINE = new ScratchHolder((short)1);
    ScratchHolder ELBOW = new ScratchHolder((short)2);
    ScratchHolder CONNECTOR = new ScratchHolder((short)3);
    ScratchHolder GROUP = new ScratchHolder((short)4);
    ScratchHolder FORM = new ScratchHolder((short)9);
    ScratchHolder BUTTON = new ScratchHolder((short)19);
}
