package com.mirafen.drawing;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core2.Book;
import com.mirafen.core2.ShapeContent;
import com.mirafen.core2.SpShape;

/**
 * A cell comment: a note shape (status 4) with the cell it belongs to and its author. The text is
 * the shape's note; the anchor places the comment box.
 */
public class CommentModel extends SpShape
{
   private short row;
   private short col;
   private String author;

   protected CommentModel(CommentModel source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      row = source.row;
      col = source.col;
      author = source.author;
   }

   public CommentModel(Book book, ShapeContent anchor)
   {
      super(book, anchor, (short) 4);
   }

   @Override
   protected Copyable createCopy(EvalContext copyinfo) { return new CommentModel(this, copyinfo); }

   @Override
   protected void copyBase(CellSink source, EvalContext copyinfo)
   {
      super.copyBase(source, copyinfo);
      CommentModel other = (CommentModel) source;
      row = other.row;
      col = other.col;
      author = other.author;
   }

   /** Zero-based row of the commented cell. */
   public short getRow() { return row; }
   public void setRow(short row) { this.row = row; }

   /** Zero-based column of the commented cell. */
   public short getCol() { return col; }
   public void setCol(short col) { this.col = col; }

   public String getAuthor() { return author; }
   public void setAuthor(String author) { this.author = author; }
}
