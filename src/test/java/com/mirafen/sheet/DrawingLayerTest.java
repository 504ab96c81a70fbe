/*
 * Builds pictures, shapes, comments, groups and charts through DrawingLayer as the View does,
 * writes them with DrawingWriter into an in-memory OpcPackage, and reads the parts back into a
 * fresh workbook to compare anchors, image bytes, comment fields and paint colours. Writing and
 * reading share only the package, and each reading call is given a part path relative to the
 * sheet, such as "../drawings/drawing1.xml". rectangleDrawing and drawnColours split the colour
 * tests into a write half and a read-and-paint half, so a test can edit the drawing XML between
 * them.
 */
package com.mirafen.sheet;

import static org.junit.Assert.*;

import com.mirafen.core.CellContext;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.FillStyle;
import com.mirafen.core2.LineStyle;
import com.mirafen.core2.PaintContext;
import com.mirafen.core2.PicShape;
import com.mirafen.core2.RecordBase;
import com.mirafen.core2.SpShape;
import com.mirafen.drawing.CommentModel;
import com.mirafen.drawing.DrawingWriter;
import com.mirafen.opc.OpcPackage;
import com.mirafen.opc.PackageWriter;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;

/** The drawing layer as the View drives it, written to drawing parts and read back. */
public class DrawingLayerTest
{
   /**
    * Gives the fresh book one sheet at index 0, so every test and every read-back book starts from
    * the same row size.
    */
   private static Cell newSheet(Workbook book)
   {
      book.insertSheets(0, 1);
      Cell sheet = book.getSheet(0);
      sheet.rowAxis.setDefaultSize(300);   // 20 px rows: VML pixel offsets stay exact
      return sheet;
   }

   /**
    * A blank RGB image encoded as PNG; the round trip compares these bytes whole, so the picture
    * data must come back unchanged.
    */
   private static byte[] png(int width, int height) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
      return out.toByteArray();
   }

   /**
    * The anchor's two corners as text, e.g. "(1:0,1:0)-(3:0,3:0)"; comparing strings checks both
    * corners at once.
    */
   private static String cells(CellModel shape)
   {
      return shape.getContentRef().toString();
   }

   @Test
   public void picturesCommentsAndShapesSurviveTheDrawingParts() throws Exception
   {
      Workbook book = new Workbook(new CellContext());
      Cell sheet = newSheet(book);
      DrawingLayer layer = new DrawingLayer(sheet.getObjects());

      // as View.addPicture(InputStream): at a cell, sized by the image (128 x 40 px = 2 x 2 cells)
      ObjectAnchor at = new ObjectAnchor();
      // Places the picture at corner (1:0,1:0) with zero offsets; insertPicture takes the far
      // corner from the image size.
      at.setPosition(1, 1, 0, 0);
      byte[] image = png(128, 40);
      CellModel picture = layer.insertPicture(new ByteArrayInputStream(image), new FloatingObject(at, sheet));
      CellModel rect = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(4, 1, 6, 3));
      // as View.addComment(2, 0, "Check this", "Ann")
      CellModel comment = layer.createShape(DrawingLayer.COMMENT, layer.createPlacement(1.5, 2.5, 4.0, 7.0));
      comment.setNote("Check this");
      ((CommentModel) comment).setRow((short) 2);
      ((CommentModel) comment).setCol((short) 0);
      ((CommentModel) comment).setAuthor("Ann");
      assertEquals("(1:0,1:0)-(3:0,3:0)", cells(picture));

      // The rectangle starts at (4:0,1:0)-(6:0,3:0) from createPlacement(4, 1, 6, 3); move adds 1
      // to the first index and 2 to the second, giving (5:0,3:0)-(7:0,5:0).
      layer.move(rect, 1, 2);
      assertEquals("(5:0,3:0)-(7:0,5:0)", cells(rect));
      layer.select(picture);
      // The second select adds to the selection rather than replacing it, so group gets both
      // objects.
      layer.select(rect);
      RecordBase group = layer.group(layer.getSelection());
      assertEquals(2, group.childCount());
      // The group's anchor is the box around its children: the picture's near corner (1:0,1:0) and
      // the moved rectangle's far corner (7:0,5:0).
      assertEquals("(1:0,1:0)-(7:0,5:0)", cells(group));
      // Moving the group moves its children too: the picture's second index goes from 1 to 2 at
      // both corners.
      layer.move(group, 0, 1);
      assertEquals("(1:0,2:0)-(3:0,4:0)", cells(picture));

      // The byte stream behind the package is never read; the parts are read back from pkg itself.
      OpcPackage pkg = new PackageWriter(new ByteArrayOutputStream());
      DrawingWriter writer = new DrawingWriter(new PartNames(), book);
      writer.writeAll(pkg, new DrawingState(new PartNames(), book), sheet);
      assertEquals("xl/drawings/drawing1.xml", writer.getDrawingPart());

      Workbook book2 = new Workbook(new CellContext());
      Cell sheet2 = newSheet(book2);
      DrawingState state2 = new DrawingState(new PartNames(), book2);
      // The second book reads the drawing part, the VML part and the comments part in three calls,
      // each addressed relative to the sheet's own part.
      new DrawingWriter(new PartNames(), book2).process(pkg, state2, sheet2, "../drawings/drawing1.xml");
      state2.readVmlShapes(pkg, sheet2, "../drawings/vmlDrawing1.vml", false);
      state2.readCommentsPart(pkg, sheet2, "../comments1.xml", new PartNames());

      ObjectModel read = sheet2.getObjects();
      // Only two top-level objects remain: the group, which now holds the picture and the
      // rectangle, and the comment.
      assertEquals(2, read.size());
      RecordBase group2 = (RecordBase) read.get(0);
      assertEquals(cells(group), cells(group2));
      assertTrue(group2.getChild(0) instanceof PicShape);
      assertEquals(cells(picture), cells(group2.getChild(0)));
      // The picture's stored data must equal the PNG bytes that went in.
      assertArrayEquals(image, ((PicShape) group2.getChild(0)).getImage().getData());
      assertTrue(group2.getChild(1) instanceof SpShape);
      assertEquals(cells(rect), cells(group2.getChild(1)));
      CommentModel note = (CommentModel) read.get(1);
      assertEquals(cells(comment), cells(note));
      assertEquals(2, note.getRow());
      assertEquals("Ann", note.getAuthor());
      assertEquals("Check this", note.getNoteText());
   }

   /** The drawing part of a sheet holding a new rectangle, as View.addObject((short) 0, 1.5, 2.25, 4.0, 6.5) adds it. */
   private static OpcPackage rectangleDrawing() throws Exception
   {
      // Writes only the rectangle; the package is returned so a test can rewrite its drawing part
      // before reading it back.
      Workbook book = new Workbook(new CellContext());
      Cell sheet = newSheet(book);
      DrawingLayer layer = new DrawingLayer(sheet.getObjects());
      layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1.5, 2.25, 4.0, 6.5));
      OpcPackage pkg = new PackageWriter(new ByteArrayOutputStream());
      new DrawingWriter(new PartNames(), book).writeAll(pkg, new DrawingState(new PartNames(), book), sheet);
      return pkg;
   }

   private static String drawingXml(OpcPackage pkg) throws Exception
   {
      // The drawing part as UTF-8 text, for string checks and edits.
      return new String(pkg.getInputStream("xl/drawings/drawing1.xml").readAllBytes(), StandardCharsets.UTF_8);
   }

   /** The fill and line colours (RRGGBB) that the painter draws the drawing part's shape with, read into a new book. */
   private static String drawnColours(OpcPackage pkg) throws Exception
   {
      Workbook book = new Workbook(new CellContext());
      Cell sheet = newSheet(book);
      new DrawingWriter(new PartNames(), book).process(pkg, new DrawingState(new PartNames(), book), sheet, "../drawings/drawing1.xml");
      CellModel shape = sheet.getObjects().get(0);
      // Only the book's drawing group is given to the paint context; fill and line are worked out
      // from the read shape alone.
      PaintContext context = new PaintContext(book.getDrawingGroup(), null, null, null, null);
      FillStyle fill = new FillStyle();
      fill.configure(context, shape);
      LineStyle line = new LineStyle();
      line.configure(context, shape);
      // The solid fill's paint is a Color; masking drops the alpha byte, so opaque white
      // 0xFFFFFFFF prints as FFFFFF.
      return String.format("%06X %06X", ((Color) fill.getPaint(new Rectangle())).getRGB() & 0xFFFFFF, line.getColor() & 0xFFFFFF);
   }

   /** A new rectangle, drawn white with a black edge, is written in those colours and drawn so when read again. */
   @Test
   public void aNewRectangleIsWrittenInTheColoursItIsDrawnWith() throws Exception
   {
      OpcPackage pkg = rectangleDrawing();
      // Matches the writer's exact output, including the space before "/>", so a change in
      // formatting fails this check.
      assertTrue(drawingXml(pkg).contains(
            "<a:solidFill><a:srgbClr val=\"FFFFFF\" /></a:solidFill><a:ln><a:solidFill><a:srgbClr val=\"000000\" />"));
      assertEquals("FFFFFF 000000", drawnColours(pkg));
   }

   /** A shape whose file gives it a red fill and a blue line is drawn red with a blue edge. */
   @Test
   public void aShapeIsDrawnInTheColoursOfItsFile() throws Exception
   {
      OpcPackage pkg = rectangleDrawing();
      // The greedy pattern replaces everything from the first <a:solidFill> to the last </a:ln> on
      // one line with a red fill and a blue line.
      String xml = drawingXml(pkg).replaceAll("<a:solidFill>.*</a:ln>",
            "<a:solidFill><a:srgbClr val=\"FF0000\"/></a:solidFill><a:ln><a:solidFill><a:srgbClr val=\"0000FF\"/></a:solidFill></a:ln>");
      // Writes the edited XML under the same part name before drawnColours reads it into a new
      // book.
      pkg.getOutputStream("xl/drawings/drawing1.xml").write(xml.getBytes(StandardCharsets.UTF_8));
      assertEquals("FF0000 0000FF", drawnColours(pkg));
   }

   /** A copied chart keeps the series and changes alone: a new type and series of the copy leave the original's. */
   @Test
   public void aCopiedChartChangesAlone() throws Exception
   {
      Workbook book = new Workbook(new CellContext());
      Cell sheet = newSheet(book);
      for (int r = 0; r < 3; r++)
         sheet.setNumber(r, 0, r + 1);
      DrawingLayer layer = new DrawingLayer(sheet.getObjects());
      BookContext chart = layer.createChart(layer.createPlacement(2, 1, 8, 16));
      BookModel.addSelectedSeries(chart, sheet, new com.mirafen.RangeRef(0, 0, 2, 0));
      // Copies the chart within the same book; the copy's series formula must match the
      // original's.
      BookContext copy = (BookContext) chart.duplicate(new CopyContext(book, book));
      assertEquals("Sheet1!$A$1:$A$3", copy.getWorksheet().rowAtRaw(0).slotAt(1).textOf(true));

      // Changing the copy's type and first series formula must leave the original at type 0 with
      // its A1:A3 formula.
      copy.getChart().setChartType((short) 1, false, false);
      copy.getWorksheet().setSeriesFormula(0, 1, "Sheet1!$B$1:$B$3");
      assertEquals(0, chart.getChart().getChartType());
      assertEquals("Sheet1!$A$1:$A$3", chart.getWorksheet().rowAtRaw(0).slotAt(1).textOf(true));
   }

   /** A child taken out of a group leaves it: the group keeps the others, in their order. */
   @Test
   public void aChildRemovedFromAGroupLeavesIt() throws Exception
   {
      Workbook book = new Workbook(new CellContext());
      Cell sheet = newSheet(book);
      DrawingLayer layer = new DrawingLayer(sheet.getObjects());
      CellModel a = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 1, 2, 2));
      CellModel b = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(3, 1, 4, 2));
      CellModel c = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(5, 1, 6, 2));
      layer.select(a);
      layer.select(b);
      layer.select(c);
      RecordBase group = layer.group(layer.getSelection());
      assertEquals(3, group.childCount());

      // Removes the middle child; assertSame checks that a and c stay the same objects in their
      // old order.
      group.remove(b);
      assertEquals(2, group.childCount());
      assertSame(a, group.getChild(0));
      assertSame(c, group.getChild(1));
   }

   /** A shape's link to a local file is read back as the path it was saved with. */
   @Test
   public void aLinkToALocalFileIsReadBackAsItsPath() throws Exception
   {
      Workbook book = new Workbook(new CellContext());
      Cell sheet = newSheet(book);
      DrawingLayer layer = new DrawingLayer(sheet.getObjects());
      CellModel rect = layer.createShape(DrawingLayer.RECTANGLE, layer.createPlacement(1, 1, 3, 3));
      // A Windows path with backslashes and a drive letter; it must read back exactly as set, and
      // the revision with it.
      rect.tooltip = "C:\\Reports\\plan.xlsx";
      rect.revision = 3;
      OpcPackage pkg = new PackageWriter(new ByteArrayOutputStream());
      new DrawingWriter(new PartNames(), book).writeAll(pkg, new DrawingState(new PartNames(), book), sheet);

      Workbook book2 = new Workbook(new CellContext());
      Cell sheet2 = newSheet(book2);
      new DrawingWriter(new PartNames(), book2).process(pkg, new DrawingState(new PartNames(), book2), sheet2, "../drawings/drawing1.xml");
      CellModel read = sheet2.getObjects().get(0);
      assertEquals("C:\\Reports\\plan.xlsx", read.tooltip);
      assertEquals(3, read.revision);
   }
}
