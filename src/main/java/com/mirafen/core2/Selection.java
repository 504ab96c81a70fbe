package com.mirafen.core2;

import java.util.ArrayList;
import java.util.List;

/**
 * Selected objects of one drawing. The anchor shape is the one selected first; CellList puts it
 * last when it builds a group from the selection.
 */
public class Selection implements com.mirafen.model.Selector
{
   public final Book book;
   private final List<CellModel> shapes = new ArrayList<>();

   public Selection(Book book)
   {
      this.book = book;
   }

   public int getCount() { return shapes.size(); }

   public CellModel getShape(int index) { return shapes.get(index); }

   public CellModel getAnchorShape() { return shapes.isEmpty() ? null : shapes.get(0); }

   public boolean contains(CellModel shape) { return shapes.contains(shape); }

   public boolean matches(CellModel shape) { return shapes.contains(shape); }

   public int size() { return shapes.size(); }

   /** Adds the object unless it is selected already. */
   public void add(CellModel shape)
   {
      if (shape == null) throw new IllegalArgumentException("no object");
      if (!shapes.contains(shape)) shapes.add(shape);
   }

   public void remove(CellModel shape) { shapes.remove(shape); }

   public void clear() { shapes.clear(); }
}
