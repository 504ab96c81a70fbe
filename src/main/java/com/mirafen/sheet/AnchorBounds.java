package com.mirafen.sheet;

import com.mirafen.border.RTree;
import com.mirafen.border.Rectangle2;
import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core2.Anchor;
import com.mirafen.model.ClientAnchor;

/**
 * Cell range of a drawing object: the first (top-left) and last (bottom-right) cells plus the
 * offsets into them. Column offsets are in 1/1024 of the column width and row offsets in 1/256 of
 * the row height, as in the xls client anchor. The native size in pixels is kept as well
 * (-1 when unknown).
 */
public class AnchorBounds extends Composite implements Anchor, ClientAnchor
{
   private int firstRow;
   private int firstColumn;
   private int lastRow;
   private int lastColumn;
   public short firstRowOffset;
   public short firstColumnOffset;
   public short lastRowOffset;
   public short lastColumnOffset;
   private int width = -1;
   private int height = -1;
   private Cell sheet;

   public AnchorBounds()
   {
   }

   @Override
   public Copyable newInstance(EvalContext copyInfo)
   {
      return new AnchorBounds();
   }

   @Override
   public void copy(CellSink source, EvalContext copyInfo)
   {
      copyBounds(this, (AnchorBounds) source);
      AnchorBounds other = (AnchorBounds) source;
      this.width = other.width;
      this.height = other.height;
      this.sheet = other.sheet;
   }

   /** The target takes the cells and offsets of the source. */
   public static void copyBounds(AnchorBounds target, AnchorBounds source)
   {
      target.firstRow = source.firstRow;
      target.firstColumn = source.firstColumn;
      target.lastRow = source.lastRow;
      target.lastColumn = source.lastColumn;
      target.firstRowOffset = source.firstRowOffset;
      target.firstColumnOffset = source.firstColumnOffset;
      target.lastRowOffset = source.lastRowOffset;
      target.lastColumnOffset = source.lastColumnOffset;
   }

   /** Takes the placement of a floating object: column/row 1 is the first cell, 2 the last. */
   public void loadBounds(AnchoredObject source)
   {
      firstColumn = source.getColumn1();
      firstColumnOffset = source.column1Offset;
      firstRow = source.getRow1();
      firstRowOffset = source.row1Offset;
      lastColumn = source.getColumn2();
      lastColumnOffset = source.column2Offset;
      lastRow = source.getRow2();
      lastRowOffset = source.row2Offset;
   }

   public int getFirstRow() { return firstRow; }
   public int getFirstColumn() { return firstColumn; }
   public int getLastRow() { return lastRow; }
   public int getLastColumn() { return lastColumn; }
   public void setFirstRow(int row) { firstRow = row; }
   public void setFirstColumn(int column) { firstColumn = column; }
   public void setLastRow(int row) { lastRow = row; }
   public void setLastColumn(int column) { lastColumn = column; }

   // DrawingML names the two cells 'from' and 'to'; the xls code numbers them 1 and 2.
   public int getFromRow() { return firstRow; }
   public int getFromColumn() { return firstColumn; }
   public int getToRow() { return lastRow; }
   public int getToColumn() { return lastColumn; }
   public void setFromRow(int row) { firstRow = row; }
   public void setFromColumn(int column) { firstColumn = column; }
   public void setToRow(int row) { lastRow = row; }
   public void setToColumn(int column) { lastColumn = column; }
   public int getRow1() { return firstRow; }
   public int getColumn1() { return firstColumn; }
   public int getRow2() { return lastRow; }
   public int getColumn2() { return lastColumn; }

   /** The top row, as a pixel-free position. */
   public int getTop() { return firstRow; }

   /** Sets both cells with zero offsets: first row and column, then last row and column. */
   public void setPosition(int row1, int column1, int row2, int column2)
   {
      firstRow = row1;
      firstColumn = column1;
      lastRow = row2;
      lastColumn = column2;
      firstRowOffset = firstColumnOffset = lastRowOffset = lastColumnOffset = 0;
   }

   /** Places the object at (column, row) spanning the given numbers of columns and rows. */
   public void setBounds(int column, int row, int columns, int rows)
   {
      setPosition(row, column, row + rows, column + columns);
   }

   /** Native width in pixels (-1 when unknown). */
   public void setWidth(int width) { this.width = width; }
   public void setHeight(int height) { this.height = height; }

   /** True when the start lies on a column (row) border, so it moves with that column (row). */
   public boolean isColumnBound() { return firstColumnOffset == 0; }
   public boolean isRowBound() { return firstRowOffset == 0; }

   /** The sheet the anchor's cells belong to. */
   public void attachTo(Cell sheet) { this.sheet = sheet; }

   @Override
   public void skipped(ClientAnchor anchor)
   {
      copyBounds(this, (AnchorBounds) anchor);
   }

   @Override
   public boolean intersectsBox(int left, int top, int right, int bottom)
   {
      return left <= lastColumn && right >= firstColumn && top <= lastRow && bottom >= firstRow;
   }

   @Override
   public boolean containsBox(int left, int top, int right, int bottom)
   {
      return firstColumn >= left && firstRow >= top && lastColumn <= right && lastRow <= bottom;
   }

   /** Moves both cells by the given numbers of rows and columns. */
   public void offsetBy(int rows, int columns)
   {
      firstRow += rows;
      lastRow += rows;
      firstColumn += columns;
      lastColumn += columns;
   }

   @Override
   public String toString()
   {
      return "(" + firstColumn + ":" + firstColumnOffset + "," + firstRow + ":" + firstRowOffset + ")-("
         + lastColumn + ":" + lastColumnOffset + "," + lastRow + ":" + lastRowOffset + ")";
   }

   // Measures in the sheet's object tree. As for CellRange, rows go to Rectangle2.left/right and
   // columns to top/bottom; the cells form a half-open range (the last cell included).

   public long area()
   {
      return (long) (lastRow + 1 - firstRow) * (lastColumn + 1 - firstColumn);
   }

   public void visitWith(Rectangle2 r)
   {
      r.left = firstRow;
      r.right = lastRow + 1;
      r.top = firstColumn;
      r.bottom = lastColumn + 1;
   }

   public long unionAreaRect(Rectangle2 o)
   {
      return (Math.max(lastRow + 1, o.right) - Math.min(firstRow, o.left))
           * (Math.max(lastColumn + 1, o.bottom) - Math.min(firstColumn, o.top));
   }

   public long unionAreaWith(RTree.Item item)
   {
      Rectangle2 r = new Rectangle2();
      item.visitWith(r);
      return unionAreaRect(r);
   }

   public long overlapArea(RTree.Item item)
   {
      Rectangle2 o = new Rectangle2();
      item.visitWith(o);
      long rows = Math.min(lastRow + 1, o.right) - Math.max(firstRow, o.left);
      long columns = Math.min(lastColumn + 1, o.bottom) - Math.max(firstColumn, o.top);
      return rows <= 0 || columns <= 0 ? 0 : rows * columns;
   }

   /** Widens the rectangle to hold the anchor's cells. */
   public void addTo(Rectangle2 r)
   {
      r.left = Math.min(r.left, firstRow);
      r.right = Math.max(r.right, lastRow + 1);
      r.top = Math.min(r.top, firstColumn);
      r.bottom = Math.max(r.bottom, lastColumn + 1);
   }

   public boolean intersects(Rectangle2 o)
   {
      return firstRow < o.right && o.left < lastRow + 1 && firstColumn < o.bottom && o.top < lastColumn + 1;
   }

   public boolean containsRect(Rectangle2 o)
   {
      return firstRow <= o.left && o.right <= lastRow + 1 && firstColumn <= o.top && o.bottom <= lastColumn + 1;
   }
}
