package com.mirafen.sheet;

import java.io.StringWriter;

/**
 * Writes a list box (kind 18, ObjectType "List") or a drop-down (kind 20, "Drop") as a VML shape
 * of type 201: besides the box and linked cell, the source range of its items and the selection.
 */
public class ListShapeWriter extends ControlShapeWriter
{
   @Override
   protected String objectType(ShapeDrawing control)
   {
      return control.kind == 18 ? "List" : "Drop";
   }

   /** The one-based selected item (x:Sel) and the source range of the list. */
   @Override
   protected void writeState(StringWriter html, ShapeDrawing control)
   {
      if (control.getSourceRange() != null)
         html.write("<x:FmlaRange>" + XmlText.escape(control.getSourceRange()) + "</x:FmlaRange>");
      int selected = (int) control.getDoubleValue();
      if (selected > 0) html.write("<x:Sel>" + selected + "</x:Sel>");
      if (control.kind == 20) html.write("<x:DropStyle>Combo</x:DropStyle>");
   }
}
