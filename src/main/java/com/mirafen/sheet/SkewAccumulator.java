package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.border.Rectangle2;
import com.mirafen.drawing.CommentModel;
import com.mirafen.opc.XmlUtils;

import org.w3c.dom.Element;

/**
 * Reads the VML of cell comments (shape type 202, x:ClientData ObjectType="Note"): the comment
 * box's anchor, the commented cell and whether the box is shown. The text and the author follow
 * from the comments part (DrawingState.readCommentsPart), which finds the notes made here.
 */
public class SkewAccumulator
{
   /** Registers a v:shapetype of spt 202 under its id. */
   public void readShapeType(Element shapeType, Cell cell, DrawingState state)
   {
      String id = XmlUtils.getAttribute(shapeType, "id");
      if (id != null) state.shapeTypes.put(id, "202");
   }

   /**
    * Adds the note of one v:shape to the sheet's objects.
    * @throws CellException when the shape has no client data or an unreadable anchor or cell
    */
   public void readShape(Element shape, Cell cell) throws CellException
   {
      Element clientData = XmlUtils.getChildElement(shape, "x:ClientData");
      if (clientData == null) throw new CellException("Comment shape without x:ClientData");
      ObjectModel model = cell.getObjects();
      ObjectAnchor anchor = readAnchor(XmlUtils.getChildElement(clientData, "x:Anchor"), model);
      CommentModel note = new CommentModel(model, anchor);
      note.setRow((short) readInt(XmlUtils.getChildElement(clientData, "x:Row")));
      note.setCol((short) readInt(XmlUtils.getChildElement(clientData, "x:Column")));
      String style = XmlUtils.getAttribute(shape, "style");
      note.setVisible(XmlUtils.getChildElement(clientData, "x:Visible") != null
                      || (style != null && style.replace(" ", "").contains("visibility:visible")));
      model.add(note);
   }

   /**
    * x:Anchor: left column, left offset, top row, top offset, right column, right offset, bottom
    * row, bottom offset, the offsets in pixels.
    */
   static ObjectAnchor readAnchor(Element anchorElement, ObjectModel model) throws CellException
   {
      if (anchorElement == null) throw new CellException("Shape without x:Anchor");
      String[] v = XmlUtils.getTextValue(anchorElement).trim().split("\\s*,\\s*");
      if (v.length != 8) throw new CellException("x:Anchor needs 8 values: " + XmlUtils.getTextValue(anchorElement));
      try
      {
         ObjectAnchor anchor = new ObjectAnchor();
         anchor.setFirstColumn(Integer.parseInt(v[0]));
         anchor.setFirstRow(Integer.parseInt(v[2]));
         anchor.setLastColumn(Integer.parseInt(v[4]));
         anchor.setLastRow(Integer.parseInt(v[6]));
         Rect pixels = new Rect(Integer.parseInt(v[1]), Integer.parseInt(v[3]), Integer.parseInt(v[5]), Integer.parseInt(v[7]));
         Rectangle2 cells = new Rectangle2();
         model.computeAnchorRect(anchor, cells);
         new VmlShapeReader().convertAnchorSize(anchor, cells, pixels);
         return anchor;
      }
      catch (NumberFormatException e)
      {
         throw new CellException("x:Anchor is not a list of numbers: " + XmlUtils.getTextValue(anchorElement));
      }
   }

   private static int readInt(Element element) throws CellException
   {
      if (element == null) throw new CellException("Comment shape without its cell");
      try
      {
         return Integer.parseInt(XmlUtils.getTextValue(element).trim());
      }
      catch (NumberFormatException e)
      {
         throw new CellException("Not a cell index: " + XmlUtils.getTextValue(element));
      }
   }
}
