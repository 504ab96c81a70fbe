/*
 * Emits each picture as VML text appended to a StringWriter. write first makes sure the shared
 * shapetype definition is in the buffer. It then registers an image relationship with the drawing
 * state and writes one v:shape, placed by the anchor converted to pixels and then to points.
 * Subclasses can add x:ClientData children through clientData.
 */
package com.mirafen.sheet;

import com.mirafen.border.Rect;
import com.mirafen.core2.CellModel;
import com.mirafen.drawing.ObjectShape;
import com.mirafen.opc.Relationship;

import java.io.StringWriter;

/**
 * Writes a picture as a VML shape (type 75): its box, the image relationship (added to the
 * drawing's relationships, to the media part registered by DrawingState.buildImageTable) and the
 * x:Anchor of its cells.
 */
public class ShapeXmlWriter extends PageSetupExporter
{
   static final String TYPE_ID = "_x0000_t75";

   @Override
   public void writeHeader(StringWriter html)
   {
      // Searches the whole buffer for the type id, so the definition appears once per buffer even
      // when several pictures share it.
      if (html.getBuffer().indexOf("id=\"" + TYPE_ID + "\"") >= 0) return;
      html.write("<v:shapetype id=\"" + TYPE_ID + "\" coordsize=\"21600,21600\" o:spt=\"75\""
                 + " o:preferrelative=\"t\" path=\"m@4@5l@4@11@9@11@9@5xe\" filled=\"f\" stroked=\"f\">");
      html.write("<v:stroke joinstyle=\"miter\"/><v:path o:extrusionok=\"f\" gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
      html.write("<o:lock v:ext=\"edit\" aspectratio=\"t\"/></v:shapetype>");
   }

   @Override
   public void write(StringWriter html, CellModel model, DrawingState drawingState)
   {
      ObjectShape picture = (ObjectShape) model;
      writeHeader(html);
      // Drops the first three characters of the image name (assumed to be xl/) and prefixes ../,
      // so a name of xl/media/image1.png gives ../media/image1.png.
      String target = "../" + drawingState.imageName(picture.getImage().index).substring("xl/".length());
      String relId = drawingState.drawingRels.addRelationship(new Relationship(target,
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"));
      Rect px = ((ObjectModel) picture.workbook).toPixels((ObjectAnchor) picture.getContentRef());
      // The shape id and the z-index both come from the picture's int value; for example, a value
      // of 3 gives id _x0000_s1027 and z-index 3.
      html.write("<v:shape id=\"_x0000_s" + (1024 + picture.getIntValue()) + "\" type=\"#" + TYPE_ID + "\"");
      html.write(" style=\"position:absolute;margin-left:" + CommentShapeWriter.points(px.left) + "pt;margin-top:"
                 + CommentShapeWriter.points(px.top) + "pt;width:" + CommentShapeWriter.points(px.getWidth())
                 + "pt;height:" + CommentShapeWriter.points(px.getHeight()) + "pt;z-index:" + picture.getIntValue() + "\">");
      html.write("<v:imagedata o:relid=\"" + relId + "\" o:title=\"" + XmlText.escape(picture.getValueText()) + "\"/>");
      html.write("<o:lock v:ext=\"edit\" rotation=\"t\"/>");
      html.write("<x:ClientData ObjectType=\"Pict\"><x:Anchor>" + formatPageSetup(picture) + "</x:Anchor>");
      html.write(clientData(picture));
      html.write("<x:CF>Pict</x:CF></x:ClientData></v:shape>");
   }

   /** More x:ClientData children of the object; plain pictures have none. */
   protected String clientData(CellModel model)
   {
      return "";
   }
}
