package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.Rect;
import com.mirafen.border.Rectangle2;
import com.mirafen.core.CellContext;
import com.mirafen.core.FormatException;
import com.mirafen.core2.Anchor;
import com.mirafen.core2.Book;
import com.mirafen.core2.CellModel;
import com.mirafen.core2.ObjectList;
import com.mirafen.core2.ShapeContent;

/**
 * The drawing objects of one sheet, in z-order (index 0 at the back), with the sheet geometry
 * that turns cell anchors into pixels and back. Sizes: pixels at 96 dpi; 15 twips and 9525 EMU
 * make a pixel.
 */
public class ObjectModel extends Book implements ObjectList
{
   /** Column widths and row heights of the sheet, in pixels. */
   public interface Grid
   {
      int columnWidth(int column);

      int rowHeight(int row);
   }

   /**
    * The grid of a sheet: row heights in twips (15 a pixel), column widths in 1/256 of a character
    * (7 pixels a character plus 5 of padding); hidden ones count as one pixel.
    */
   public static Grid gridOf(Cell sheet)
   {
      return new Grid()
      {
         public int columnWidth(int column)
         {
            if (sheet.columnAxis.isHidden(column)) return 1;
            return Math.max(1, (int) Math.round(sheet.columnAxis.getSize(column) * 7 / 256.0) + 5);
         }

         public int rowHeight(int row)
         {
            if (sheet.rowAxis.isHidden(row)) return 1;
            return Math.max(1, sheet.rowAxis.getSize(row) / TWIPS_PER_PIXEL);
         }
      };
   }

   public static final int TWIPS_PER_PIXEL = 15;
   public static final int EMU_PER_PIXEL = 9525;

   private final Cell sheet;
   private Grid grid;
   private final ObjectContainer container = new ObjectContainer();

   public ObjectModel(Cell sheet, Workbook book, CellContext context, Grid grid)
   {
      super(context);
      this.sheet = sheet;
      this.book = book;
      this.grid = grid;
   }

   public Grid getGrid() { return grid; }

   public void setGrid(Grid grid) { this.grid = grid; }

   // ---------------------------------------------------------------- the list

   public int size() { return getShapeCount(); }

   public int count() { return getShapeCount(); }

   public CellModel get(int index) { return getShape(index); }

   /** Adds an object at the front of the z-order. */
   public void add(CellModel shape) { addObject(shape); }

   /** Adds a shape read from a part (a ShapeDrawing) at the front. */
   public void addShape(CellModel shape) { addObject(shape); }

   public void remove(CellModel shape) throws FormatException { removeObject(shape); }

   /** Views of the objects catch up with structural changes. */
   public void refresh() { recalculate(); }

   /** After the sheet changed: with layout the objects are laid out again, with notify listeners hear of it. */
   public void update(boolean layout, boolean notify)
   {
      if (layout) recalculate();
      if (notify) getEvents().notifyChanged();
   }

   public ObjectContainer getContainer() { return container; }

   @Override
   public Object getOwnerBook() { return sheet; }

   public Cell getSheet() { return sheet; }

   // ---------------------------------------------------------------- geometry

   /** Pixel position of the left edge of a column. */
   public long columnLeft(int column)
   {
      long x = 0;
      for (int c = 0; c < column; c++) x += grid.columnWidth(c);
      return x;
   }

   /** Pixel position of the top edge of a row. */
   public long rowTop(int row)
   {
      long y = 0;
      for (int r = 0; r < row; r++) y += grid.rowHeight(r);
      return y;
   }

   /**
    * The sizes in twips of the anchor's cells: left/right the widths of its first/last column,
    * top/bottom the heights of its first/last row.
    */
   public void computeAnchorRect(AnchorBounds anchor, Rectangle2 rect)
   {
      rect.left = (long) grid.columnWidth(anchor.getFirstColumn()) * TWIPS_PER_PIXEL;
      rect.right = (long) grid.columnWidth(anchor.getLastColumn()) * TWIPS_PER_PIXEL;
      rect.top = (long) grid.rowHeight(anchor.getFirstRow()) * TWIPS_PER_PIXEL;
      rect.bottom = (long) grid.rowHeight(anchor.getLastRow()) * TWIPS_PER_PIXEL;
   }

   public void getAnchorBounds(AnchorBounds anchor, Rectangle2 rect)
   {
      computeAnchorRect(anchor, rect);
   }

   /** The anchor's rectangle in sheet pixels. */
   @Override
   public Rect toPixels(Anchor anchor)
   {
      AnchorBounds a = (AnchorBounds) anchor;
      int left = (int) (columnLeft(a.getFirstColumn()) + (long) a.firstColumnOffset * grid.columnWidth(a.getFirstColumn()) / 1024);
      int top = (int) (rowTop(a.getFirstRow()) + (long) a.firstRowOffset * grid.rowHeight(a.getFirstRow()) / 256);
      int right = (int) (columnLeft(a.getLastColumn()) + (long) a.lastColumnOffset * grid.columnWidth(a.getLastColumn()) / 1024);
      int bottom = (int) (rowTop(a.getLastRow()) + (long) a.lastRowOffset * grid.rowHeight(a.getLastRow()) / 256);
      return new Rect(left, top, right, bottom);
   }

   @Override
   public void fillAnchor(Anchor anchor, Rect offsets)
   {
      offsets.copyFrom(offsetsInEmu((AnchorBounds) anchor));
   }

   @Override
   public void anchorFromPixels(Anchor anchor, Rect pixels)
   {
      AnchorBounds a = (AnchorBounds) anchor;
      int c = 0;
      long x = 0;
      while (x + grid.columnWidth(c) <= pixels.left) x += grid.columnWidth(c++);
      a.setFirstColumn(c);
      a.firstColumnOffset = (short) ((pixels.left - x) * 1024 / grid.columnWidth(c));
      while (x + grid.columnWidth(c) <= pixels.right) x += grid.columnWidth(c++);
      a.setLastColumn(c);
      a.lastColumnOffset = (short) ((pixels.right - x) * 1024 / grid.columnWidth(c));
      int r = 0;
      long y = 0;
      while (y + grid.rowHeight(r) <= pixels.top) y += grid.rowHeight(r++);
      a.setFirstRow(r);
      a.firstRowOffset = (short) ((pixels.top - y) * 256 / grid.rowHeight(r));
      while (y + grid.rowHeight(r) <= pixels.bottom) y += grid.rowHeight(r++);
      a.setLastRow(r);
      a.lastRowOffset = (short) ((pixels.bottom - y) * 256 / grid.rowHeight(r));
   }

   /**
    * The cells of the anchor are set; the offsets come in EMU (left/top in the first cell,
    * right/bottom in the last) and are turned into 1/1024 column and 1/256 row fractions.
    */
   @Override
   public void placeAnchor(Anchor anchor, Rect emu)
   {
      AnchorBounds a = (AnchorBounds) anchor;
      a.firstColumnOffset = fraction(emu.left, grid.columnWidth(a.getFirstColumn()), 1024);
      a.lastColumnOffset = fraction(emu.right, grid.columnWidth(a.getLastColumn()), 1024);
      a.firstRowOffset = fraction(emu.top, grid.rowHeight(a.getFirstRow()), 256);
      a.lastRowOffset = fraction(emu.bottom, grid.rowHeight(a.getLastRow()), 256);
   }

   /** The inverse of placeAnchor: the offsets of the anchor in EMU. */
   public Rect offsetsInEmu(AnchorBounds a)
   {
      return new Rect(emu(a.firstColumnOffset, grid.columnWidth(a.getFirstColumn()), 1024),
                      emu(a.firstRowOffset, grid.rowHeight(a.getFirstRow()), 256),
                      emu(a.lastColumnOffset, grid.columnWidth(a.getLastColumn()), 1024),
                      emu(a.lastRowOffset, grid.rowHeight(a.getLastRow()), 256));
   }

   private static short fraction(long emu, int cellPixels, int unit)
   {
      long f = Math.round(emu * (double) unit / ((double) cellPixels * EMU_PER_PIXEL));
      return (short) Math.min(f, unit);
   }

   private static int emu(short fraction, int cellPixels, int unit)
   {
      return (int) Math.round(fraction * (double) cellPixels * EMU_PER_PIXEL / unit);
   }

   // ---------------------------------------------------------------- sheet kinds

   @Override
   public Object placementOf(ShapeContent content) throws CellException
   {
      if (!(content instanceof ObjectAnchor)) throw new CellException("Object is not anchored to cells");
      return new FloatingObject((ObjectAnchor) content, sheet);
   }

   @Override
   public ShapeContent contentOf(Object placement) throws CellException
   {
      if (!(placement instanceof FloatingObject)) throw new CellException("Not a sheet placement");
      return new ObjectAnchor((FloatingObject) placement, sheet);
   }

   @Override
   protected Anchor newAnchor() { return new ObjectAnchor(); }

   @Override
   protected TextObject newTextObject() { return new TextObject(); }
}
