/*
 * Writes one form control as a VML shape of the 201 shape type. write casts the model to
 * ShapeDrawing, opens the v:shape through writeStart, then writes x:ClientData with the object
 * type, the anchor text, the linked cell if set and the state from writeState. objectType and
 * writeState are protected hooks a subclass can replace; here they give Checkbox and x:Checked.
 * writeHeader is not called by write and adds the type definition only when the buffer lacks it.
 */
package com.mirafen.sheet;

import com.mirafen.border.Rect;
import com.mirafen.core2.CellModel;

import java.io.StringWriter;

/**
 * Writes a check box as a VML shape of type 201 (x:ClientData ObjectType="Checkbox"): its box,
 * its cells, the linked cell and whether it is checked.
 */
public class ControlShapeWriter extends PageSetupExporter
{
   static final String TYPE_ID = "_x0000_t201";

   @Override
   public void writeHeader(StringWriter html)
   {
      // Searching the whole buffer keeps the shape type to one copy per writer.
      if (html.getBuffer().indexOf("id=\"" + TYPE_ID + "\"") >= 0) return;
      html.write("<v:shapetype id=\"" + TYPE_ID + "\" coordsize=\"21600,21600\" o:spt=\"201\""
                 + " path=\"m,l,21600r21600,l21600,xe\"><v:stroke joinstyle=\"miter\"/>"
                 + "<v:path shadowok=\"f\" o:extrusionok=\"f\" strokeok=\"f\" fillok=\"f\" o:connecttype=\"rect\"/>"
                 + "<o:lock v:ext=\"edit\" shapetype=\"t\"/></v:shapetype>");
   }

   @Override
   public void write(StringWriter html, CellModel model, DrawingState drawingState)
   {
      ShapeDrawing control = (ShapeDrawing) model;
      writeStart(html, control);
      html.write("<x:ClientData ObjectType=\"" + objectType(control) + "\">");
      html.write("<x:Anchor>" + formatPageSetup(control) + "</x:Anchor>");
      // FmlaLink is written only when a linked cell is set, and its text is escaped for XML.
      if (control.getLinkCell() != null)
         html.write("<x:FmlaLink>" + XmlText.escape(control.getLinkCell()) + "</x:FmlaLink>");
      writeState(html, control);
      html.write("</x:ClientData></v:shape>");
   }

   protected String objectType(ShapeDrawing control)
   {
      return "Checkbox";
   }

   /** A check box writes x:Checked when its value is set. */
   protected void writeState(StringWriter html, ShapeDrawing control)
   {
      // Any non-zero value counts as checked; zero writes nothing.
      if (control.getDoubleValue() != 0) html.write("<x:Checked>1</x:Checked>");
   }

   void writeStart(StringWriter html, ShapeDrawing control)
   {
      Rect px = control.workbook.toPixels(control.getAnchor());
      // The box comes from the workbook's pixel rectangle; the id is 1024 plus the control's int
      // value, as for comments.
      html.write("<v:shape id=\"_x0000_s" + (1024 + control.getIntValue()) + "\" type=\"#" + TYPE_ID + "\"");
      html.write(" style=\"position:absolute;margin-left:" + CommentShapeWriter.points(px.left) + "pt;margin-top:"
                 + CommentShapeWriter.points(px.top) + "pt;width:" + CommentShapeWriter.points(px.getWidth())
                 + "pt;height:" + CommentShapeWriter.points(px.getHeight()) + "pt;z-index:" + control.getIntValue()
                 + (control.isVisible() ? "" : ";visibility:hidden") + "\"");
      // The shape box itself draws no outline and no fill.
      html.write(" stroked=\"f\" filled=\"f\" o:insetmode=\"auto\">");
   }
}
