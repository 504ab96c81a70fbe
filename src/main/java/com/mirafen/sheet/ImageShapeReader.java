/*
 * Reads a VML picture shape into an ObjectShape and adds it to the cell's shapes. readShape
 * resolves the o:relid of v:imagedata through the relationships and reads that part's bytes. It
 * then places the picture either from x:Anchor or from the style's position and size, which
 * styleBounds and pixels turn into a pixel rectangle. readShapeType only records the type id in
 * the shared DrawingState map. Each failed step raises CellException.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.drawing.ImageData;
import com.mirafen.drawing.ObjectShape;
import com.mirafen.opc.OpcPackage;
import com.mirafen.opc.Relationship;
import com.mirafen.opc.Relationships;
import com.mirafen.opc.XmlUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.w3c.dom.Element;

/**
 * Reads VML picture shapes (shape type 75): the image of v:imagedata and the place of the shape,
 * from x:Anchor when the shape has client data, else from the position of its style. The pictures
 * are collected in the sheet's shapes; DrawingState adds them to the drawing objects.
 */
public class ImageShapeReader
{
   /** Registers a v:shapetype of spt 75 under its id. */
   public void readShapeType(Element shapeType, Cell cell, DrawingState state)
   {
      String id = XmlUtils.getAttribute(shapeType, "id");
      // A shape type without an id is skipped; each id it keeps maps to "75".
      if (id != null) state.shapeTypes.put(id, "75");
   }

   /**
    * @throws CellException when the image relationship or part is missing, or the shape has no
    *         position
    */
   public void readShape(OpcPackage pkg, Element shape, Cell cell, Relationships rels) throws CellException
   {
      Element imageData = XmlUtils.getChildElement(shape, "v:imagedata");
      String relId = imageData == null ? null : XmlUtils.getAttribute(imageData, "o:relid");
      // A missing v:imagedata, o:relid, relationship set or relationship all give a null rel, so
      // one exception covers every case.
      Relationship rel = relId == null || rels == null ? null : rels.getRelationship(relId);
      if (rel == null) throw new CellException("Picture shape without an image relationship");
      byte[] bytes = readPart(pkg, PathUtil.resolve("xl/drawings/", rel.getTarget()));
      ObjectModel model = cell.getObjects();
      Element clientData = XmlUtils.getChildElement(shape, "x:ClientData");
      ObjectAnchor anchor;
      // An x:Anchor takes precedence; with no client data, or client data without an anchor, the
      // style position is used.
      if (clientData != null && XmlUtils.getChildElement(clientData, "x:Anchor") != null)
         anchor = SkewAccumulator.readAnchor(XmlUtils.getChildElement(clientData, "x:Anchor"), model);
      else
      {
         anchor = new ObjectAnchor();
         model.anchorFromPixels(anchor, styleBounds(XmlUtils.getAttribute(shape, "style")));
      }
      ObjectShape picture = new ObjectShape(model, anchor, new ImageData(bytes));
      // imageData is not null here, since a null one would already have thrown above.
      String title = XmlUtils.getAttribute(imageData, "o:title");
      if (title != null && title.length() > 0) picture.setValueText(title);
      cell.getShapes().add(picture);
   }

   private static byte[] readPart(OpcPackage pkg, String path) throws CellException
   {
      // The stream is closed by try-with-resources even when the missing-part exception is thrown
      // inside.
      try (InputStream in = pkg.getInputStream("/" + path))
      {
         if (in == null) throw new CellException("Missing image part " + path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buffer = new byte[8192];
         for (int n; (n = in.read(buffer)) > 0;) out.write(buffer, 0, n);
         return out.toByteArray();
      }
      catch (IOException e)
      {
         throw new CellException(e);
      }
   }

   /** margin-left/margin-top/width/height of a VML style (pt or px) as a pixel rectangle. */
   static Rect styleBounds(String style) throws CellException
   {
      // Width and height start at -1 so that a missing one is caught below; left and top default
      // to 0.
      double left = 0, top = 0, width = -1, height = -1;
      if (style != null)
      {
         for (String part : style.split(";"))
         {
            int colon = part.indexOf(':');
            if (colon < 0) continue;
            String key = part.substring(0, colon).trim();
            String value = part.substring(colon + 1).trim();
            // Later entries override earlier ones, and "left" and "margin-left" write the same
            // value.
            if (key.equals("margin-left") || key.equals("left")) left = pixels(value);
            else if (key.equals("margin-top") || key.equals("top")) top = pixels(value);
            else if (key.equals("width")) width = pixels(value);
            else if (key.equals("height")) height = pixels(value);
         }
      }
      if (width < 0 || height < 0) throw new CellException("Shape style without a size: " + style);
      // Right and bottom are offsets plus size: "margin-left:7.5pt;width:75pt" gives left 10 and
      // right 110.
      return new Rect((int) Math.round(left), (int) Math.round(top),
                      (int) Math.round(left + width), (int) Math.round(top + height));
   }

   private static double pixels(String value) throws CellException
   {
      try
      {
         // Points are 4/3 of a pixel (72pt gives 96), inches 96 pixels, and a bare number counts
         // as pixels; any other unit, such as "2cm", fails to parse.
         if (value.endsWith("pt")) return Double.parseDouble(value.substring(0, value.length() - 2)) * 4 / 3;
         if (value.endsWith("px")) return Double.parseDouble(value.substring(0, value.length() - 2));
         if (value.endsWith("in")) return Double.parseDouble(value.substring(0, value.length() - 2)) * 96;
         return Double.parseDouble(value);
      }
      catch (NumberFormatException e)
      {
         throw new CellException("Not a length: " + value);
      }
   }
}
