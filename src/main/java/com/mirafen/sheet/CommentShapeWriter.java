/*
 * Writes the VML markup of one cell comment into a StringWriter buffer. write first calls
 * writeHeader, which adds the shared 202 shape type only when the buffer does not yet hold it. It
 * then writes the note shape: its pixel box converted to points, a shape id and z-index taken from
 * the comment's int value, and x:ClientData with the anchor text from formatPageSetup, the
 * visibility and the commented cell's row and column.
 */
package com.mirafen.sheet;

import com.mirafen.border.Rect;
import com.mirafen.core2.CellModel;
import com.mirafen.drawing.CommentModel;

import java.io.StringWriter;

/**
 * Writes the VML of one cell comment: the 202 shape type once per part, then the note shape with
 * its box (position in points, x:Anchor in cells and pixels) and the commented cell.
 */
public class CommentShapeWriter extends PageSetupExporter
{
   static final String TYPE_ID = "_x0000_t202";

   @Override
   public void writeHeader(StringWriter html)
   {
      // The whole buffer is searched, so writing many comments into one writer emits the shape
      // type once, even though write calls this for every comment.
      if (html.getBuffer().indexOf("id=\"" + TYPE_ID + "\"") >= 0) return;
      html.write("<v:shapetype id=\"" + TYPE_ID + "\" coordsize=\"21600,21600\" o:spt=\"202\""
                 + " path=\"m,l,21600r21600,l21600,xe\">");
      html.write("<v:stroke joinstyle=\"miter\"/><v:path gradientshapeok=\"t\" o:connecttype=\"rect\"/>");
      html.write("</v:shapetype>");
   }

   @Override
   public void write(StringWriter html, CellModel model, DrawingState drawingState)
   {
      CommentModel note = (CommentModel) model;
      writeHeader(html);
      ObjectModel objects = (ObjectModel) note.workbook;
      Rect px = objects.toPixels((ObjectAnchor) note.getContentRef());
      // The id is 1024 plus the comment's int value, e.g. value 3 gives _x0000_s1027.
      html.write("<v:shape id=\"_x0000_s" + (1024 + note.getIntValue()) + "\" type=\"#" + TYPE_ID + "\"");
      html.write(" style=\"position:absolute;margin-left:" + points(px.left) + "pt;margin-top:" + points(px.top)
                 + "pt;width:" + points(px.getWidth()) + "pt;height:" + points(px.getHeight()) + "pt;z-index:"
                 + note.getIntValue() + ";visibility:" + (note.isVisible() ? "visible" : "hidden") + "\"");
      html.write(" fillcolor=\"#ffffe1\" o:insetmode=\"auto\">");
      html.write("<v:fill color2=\"#ffffe1\"/><v:shadow on=\"t\" color=\"black\" obscured=\"t\"/>");
      html.write("<v:path o:connecttype=\"none\"/>");
      html.write("<v:textbox style=\"mso-direction-alt:auto\"><div style=\"text-align:left\"></div></v:textbox>");
      html.write("<x:ClientData ObjectType=\"Note\"><x:MoveWithCells/><x:SizeWithCells/>");
      html.write("<x:Anchor>" + formatPageSetup(note) + "</x:Anchor>");
      html.write("<x:AutoFill>False</x:AutoFill>");
      if (note.isVisible()) html.write("<x:Visible/>");
      html.write("<x:Row>" + note.getRow() + "</x:Row><x:Column>" + note.getCol() + "</x:Column>");
      html.write("</x:ClientData></v:shape>");
   }

   /** Pixels at 96 dpi to points, with up to two decimals. */
   static String points(int pixels)
   {
      // Times 75, then divided by 100, is 0.75 points per pixel at 96 dpi, rounded to hundredths:
      // 13 px gives 975, then 9.75.
      double pt = Math.round(pixels * 75.0) / 100.0;
      // Whole values print without a fraction, so 20 px gives "15", not "15.0".
      return pt == Math.rint(pt) ? String.valueOf((long) pt) : String.valueOf(pt);
   }
}
