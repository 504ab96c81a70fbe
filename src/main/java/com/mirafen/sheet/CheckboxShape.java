package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.opc.Relationships;
import com.mirafen.opc.XmlUtils;

import java.awt.Component;

import org.w3c.dom.Element;

/**
 * Reads a VML check box (x:ClientData ObjectType="Checkbox") into a ShapeDrawing of kind 11:
 * parse takes its anchor, linked cell and state, create adds the control to the sheet.
 */
public class CheckboxShape
{
   protected Cell sheet;
   protected ObjectAnchor anchor;
   protected String linkCell;
   protected double value;

   /** @throws CellException when the shape has no client data or anchor */
   public void parse(Element vmlShape, Cell cell) throws CellException
   {
      Element clientData = XmlUtils.getChildElement(vmlShape, "x:ClientData");
      if (clientData == null) throw new CellException("Control shape without x:ClientData");
      sheet = cell;
      anchor = SkewAccumulator.readAnchor(XmlUtils.getChildElement(clientData, "x:Anchor"), cell.getObjects());
      linkCell = text(clientData, "x:FmlaLink");
      value = readValue(clientData);
   }

   /** 1 when x:Checked is 1 (checked), else 0. */
   protected double readValue(Element clientData)
   {
      return "1".equals(text(clientData, "x:Checked")) ? 1 : 0;
   }

   protected short kind(Element vmlShape)
   {
      return 11;
   }

   /**
    * Adds the control read by parse to the sheet, run by the given control in the given view when
    * they are known.
    */
   public ShapeDrawing create(Element vmlShape, Relationships rels, FormControl control, Component view)
   {
      if (sheet == null) throw new IllegalStateException("parse the shape first");
      ShapeDrawing shape = new ShapeDrawing(sheet, anchor);
      shape.initialize();
      shape.kind = kind(vmlShape);
      shape.shapeType = shape.kind;
      shape.setLinkCell(linkCell);
      shape.setDoubleValue(value);
      if (rels != null && rels.size() > 0) shape.relationships = new Relationships(rels);
      if (control != null) shape.setControl(control, view);
      sheet.getObjects().addShape(shape);
      return shape;
   }

   static String text(Element parent, String name)
   {
      Element e = XmlUtils.getChildElement(parent, name);
      return e == null ? null : XmlUtils.getTextValue(e).trim();
   }
}
