package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.opc.XmlUtils;

import org.w3c.dom.Element;

/**
 * Reads a VML list box (ObjectType "List", kind 18) or drop-down ("Drop", kind 20): besides what
 * a check box has, the source range of its items; its value is the one-based selection.
 */
public class ListShape extends CheckboxShape
{
   private String sourceRange;

   @Override
   public void parse(Element vmlShape, Cell cell) throws CellException
   {
      super.parse(vmlShape, cell);
      sourceRange = text(XmlUtils.getChildElement(vmlShape, "x:ClientData"), "x:FmlaRange");
   }

   @Override
   protected double readValue(Element clientData)
   {
      String sel = text(clientData, "x:Sel");
      return sel == null ? 0 : Integer.parseInt(sel);
   }

   @Override
   protected short kind(Element vmlShape)
   {
      Element clientData = XmlUtils.getChildElement(vmlShape, "x:ClientData");
      return "List".equalsIgnoreCase(XmlUtils.getAttribute(clientData, "ObjectType")) ? (short) 18 : (short) 20;
   }

   @Override
   public ShapeDrawing create(Element vmlShape, com.mirafen.opc.Relationships rels, FormControl control,
                              java.awt.Component view)
   {
      ShapeDrawing shape = super.create(vmlShape, rels, control, view);
      shape.setSourceRange(sourceRange);
      return shape;
   }
}
