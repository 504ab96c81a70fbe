package com.mirafen.sheet;

import com.mirafen.drawing.ObjectShape;

import java.util.ArrayList;

/**
 * Pictures collected while a sheet's VML part is read; DrawingState moves them into the sheet's
 * drawing objects once all shapes are read.
 */
public class ObjectCollection
{
   private final ArrayList<ObjectShape> shapes = new ArrayList<>();

   public int size() { return shapes.size(); }

   public ObjectShape get(int index) { return shapes.get(index); }

   public void add(ObjectShape shape) { shapes.add(shape); }

   public void clear() { shapes.clear(); }
}
