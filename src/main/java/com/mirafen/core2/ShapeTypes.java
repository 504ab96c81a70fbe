package com.mirafen.core2;

/**
 * The kinds of drawing objects by their CellModel cell type: 1 plain shape or note (the DEFAULT
 * kind), 2 form control, 3 picture, 4 group, 5 chart.
 */
public interface ShapeTypes
{
   ShapeType DEFAULT = new ShapeType((short) 1);
   ShapeType CONTROL = new ShapeType((short) 2);
   ShapeType PICTURE = new ShapeType((short) 3);
   ShapeType GROUP = new ShapeType((short) 4);
   ShapeType CHART = new ShapeType((short) 5);
}
