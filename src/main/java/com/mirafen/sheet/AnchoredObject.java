package com.mirafen.sheet;

/**
 * Placement of a floating object by two cells: column/row 1 is the top-left cell, 2 the
 * bottom-right one. Column offsets are in 1/1024 of the column width, row offsets in 1/256 of
 * the row height.
 */
public class AnchoredObject
{
   private int column1;
   private int column2;
   private int row1;
   private int row2;
   public short column1Offset;
   public short column2Offset;
   public short row1Offset;
   public short row2Offset;

   public AnchoredObject()
   {
   }

   /** Takes the cells and offsets of an anchor. */
   public void setAnchor(ObjectAnchor anchor)
   {
      column1 = anchor.getFirstColumn();
      column1Offset = anchor.firstColumnOffset;
      row1 = anchor.getFirstRow();
      row1Offset = anchor.firstRowOffset;
      column2 = anchor.getLastColumn();
      column2Offset = anchor.lastColumnOffset;
      row2 = anchor.getLastRow();
      row2Offset = anchor.lastRowOffset;
   }

   public int getColumn1() { return column1; }
   public int getColumn2() { return column2; }
   public int getRow1() { return row1; }
   public int getRow2() { return row2; }
   public void setColumn1(int column) { column1 = column; }
   public void setColumn2(int column) { column2 = column; }
   public void setRow1(int row) { row1 = row; }
   public void setRow2(int row) { row2 = row; }
}
