package com.mirafen.core2;

/**
 * Content that places an object on the sheet grid (sheet.ObjectAnchor). CellModel.getAnchor hands
 * out the stored content as it is; setAnchor stores a copy.
 */
public interface Anchor extends ShapeContent
{
}
