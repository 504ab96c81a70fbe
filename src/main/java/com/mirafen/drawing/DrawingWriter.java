package com.mirafen.drawing;

import com.mirafen.CellException;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.DrawingXml;
import com.mirafen.opc.OpcPackage;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.DrawingState;
import com.mirafen.sheet.ObjectModel;
import com.mirafen.sheet.PackageContext;
import com.mirafen.sheet.PartNames;
import com.mirafen.sheet.Workbook;
import com.mirafen.sheet.XmlText;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the drawing parts of one sheet: the DrawingML drawing (pictures, shapes,
 * groups, charts), the VML drawing of its comments and controls, and the comments part with the
 * comments' text and authors. The names of the parts written are kept for the sheet's
 * relationships.
 */
public class DrawingWriter
{
   static final String COMMENTS_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml";

   private final PackageContext owner;
   private final Workbook workbook;
   private String drawingPart;
   private String vmlPart;
   private String commentsPart;

   public DrawingWriter(PackageContext owner, Workbook workbook)
   {
      this.owner = owner;
      this.workbook = workbook;
   }

   private DrawingXml drawingXml()
   {
      return new DrawingXml(owner instanceof PartNames ? (PartNames) owner : new PartNames(), workbook);
   }

   /** Reads a drawing part (its name relative to the worksheets folder) into the sheet. */
   public void process(OpcPackage pkg, DrawingState state, Cell cell, String drawingName)
   {
      state.pkg = pkg;
      drawingXml().readDrawing(pkg, state, cell, drawingName);
   }

   /**
    * Writes the parts the sheet's objects need: a drawing part when there are pictures, shapes,
    * groups or charts, a VML part and a comments part when there are comments (or controls).
    */
   public void writeAll(OpcPackage pkg, DrawingState state, Cell cell) throws IOException, CellException
   {
      state.pkg = pkg;
      if (state.sharedStrings == null) state.buildImageTable(pkg);
      ObjectModel objects = cell.getObjects();
      boolean drawing = false;
      boolean vml = false;
      List<CommentModel> notes = new ArrayList<>();
      for (int i = 0; i < objects.size(); i++)
      {
         CellModel shape = objects.get(i);
         if (shape.isDeleted()) continue;
         if (shape instanceof CommentModel && shape.status == 4) notes.add((CommentModel) shape);
         else if (shape.cellType == 2 && !(shape instanceof com.mirafen.sheet.ChartShape)) vml = true;
         else drawing = true;
      }
      if (drawing)
      {
         drawingPart = state.nextDrawingPath();
         drawingXml().writeDrawing(pkg, state, cell);
      }
      if (vml || !notes.isEmpty())
      {
         vmlPart = state.nextVmlPath();
         state.writeVmlDrawing(pkg, cell, vmlPart);
      }
      if (!notes.isEmpty())
      {
         commentsPart = state.nextCommentsPath(false);
         writeComments(pkg, notes, commentsPart);
      }
   }

   /** Writes the drawing of a chart sheet (its chart, absolutely placed). */
   public void parseAll(OpcPackage pkg, DrawingState state, Cell cell) throws IOException, CellException
   {
      state.pkg = pkg;
      drawingPart = state.nextDrawingPath();
      drawingXml().writeChartSheetDrawing(pkg, state, cell);
   }

   /** The comments part: the authors, then each comment's cell, author and text as one run. */
   void writeComments(OpcPackage pkg, List<CommentModel> notes, String partName) throws IOException
   {
      List<String> authors = new ArrayList<>();
      for (CommentModel note : notes)
      {
         String author = note.getAuthor() == null ? "" : note.getAuthor();
         if (!authors.contains(author)) authors.add(author);
      }
      StringBuilder xml = new StringBuilder();
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
      xml.append("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><authors>");
      for (String author : authors) xml.append("<author>").append(XmlText.escape(author)).append("</author>");
      xml.append("</authors><commentList>");
      for (CommentModel note : notes)
      {
         String author = note.getAuthor() == null ? "" : note.getAuthor();
         String text = note.getNoteText() == null ? "" : note.getNoteText();
         xml.append("<comment ref=\"").append(cellName(note.getRow(), note.getCol()))
            .append("\" authorId=\"").append(authors.indexOf(author)).append("\"><text><r><t xml:space=\"preserve\">")
            .append(XmlText.escape(text)).append("</t></r></text></comment>");
      }
      xml.append("</commentList></comments>");
      try (OutputStream out = pkg.createPart(partName, COMMENTS_TYPE))
      {
         out.write(xml.toString().getBytes("UTF-8"));
      }
   }

   /** A1 name of a zero-based cell. */
   static String cellName(int row, int column)
   {
      StringBuilder letters = new StringBuilder();
      for (int c = column + 1; c > 0; c = (c - 1) / 26) letters.insert(0, (char) ('A' + (c - 1) % 26));
      return letters.toString() + (row + 1);
   }

   public String getDrawingPart() { return drawingPart; }

   public String getVmlPart() { return vmlPart; }

   public String getCommentsPart() { return commentsPart; }
}
