/*
 * Resizes columns, or rows when built with rows set, by dragging a border in the headings.
 * isSelectable must run first: it hit-tests the borders near the pointer and records the border's
 * item index, its coordinate, the item's size and the pointer's offset from it. isEditable then
 * moves the tracked position with the pointer and toggles the preview line. canLeave turns the
 * dragged size into stored units and applies it, either to that one item or to every whole range
 * of the selection that contains it, while canCopy auto-fits instead of dragging.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.AbstractCanvas;

/**
 * Drags a column border in the header. Slot -1, the header's end border, sets the default column
 * width. Made for rows, it drags a row border in the row headings and sets the height of the row
 * above it (the pointer's x and y swap their parts).
 */
class ColumnResizeAction extends SheetCellObject {
   /**
    * Pixels on either side of a border within which a press still grabs that border.
    */
   private static int snapTolerance = 4;
   /**
    * Index of the grabbed column or row, or -1 for the end border, which sets the default width.
    */
   int columnIndex;
   /**
    * Pointer minus border coordinate at the press, kept so the border stays the same distance from
    * the pointer while dragging.
    */
   int dragOffset;
   /**
    * Current border coordinate during the drag; origin is where it was at the press, so position -
    * origin is the size change.
    */
   int position;
   int origin;
   int width;
   /**
    * Fixed at construction; every helper below reads it to pick the axis.
    */
   final boolean rows;

   ColumnResizeAction(SheetView view) {
      this(view, false);
   }

   ColumnResizeAction(SheetView view, boolean rows) {
      super(view, (short)25, false);
      this.rows = rows;
   }

   /** The pointer along the headings: x for columns, y for rows. */
   private int pointer() {
      return rows ? this.getColumn() : this.getRow();
   }

   /** Whether the range is whole columns (whole rows), and its first and last column (row). */
   private boolean isWhole(RangeBase range) {
      return rows ? range.spansAllRows() : range.spansAllColumns();
   }

   private int first(RangeBase range) {
      return rows ? range.getLeft() : range.getTop();
   }

   private int last(RangeBase range) {
      return rows ? range.getRight() : range.getBottom();
   }

   /**
    * Fits rows first..last across every column, or columns first..last across every row.
    */
   private void autoFit(SheetHost sheet, int first, int last) throws CellException {
      if (rows) {
         sheet.autoFit(first, 0, last, Cell.MAX_COLUMNS - 1, false);
      } else {
         sheet.autoFit(0, first, Cell.MAX_ROWS - 1, last, true);
      }
   }

   @Override
   public boolean canCopy() {
      SheetHost sheet = this.getSheetData();
      Command selection = sheet.getSelection();

      try {
         // When the grabbed item lies outside every whole selected range, only that item is
         // fitted, and the end border (-1) is skipped. Otherwise every whole range of the
         // selection is fitted.
         if (this.isNotInSelection()) {
            if (this.columnIndex >= 0) {
               this.autoFit(sheet, this.columnIndex, this.columnIndex);
            }
         } else {
            for(int i = 0; i < selection.getCount(); ++i) {
               if (this.isWhole(selection.get(i))) {
                  this.autoFit(sheet, this.first(selection.get(i)), this.last(selection.get(i)));
               }
            }
         }

         sheet.repaint();
      } catch (CellException e) {
         sheet.reportError(e);
      }

      return true;
   }

   @Override
   public boolean commit() {
      this.flushPreview();
      return true;
   }

   // looks for a column border near the pointer in the column header
   @Override
   public boolean isSelectable() {
      if (((SheetView)this.owner).isReadOnly() && ((SheetView)this.owner).isProtectedView()) {
         return false;
      } else {
         SheetHost sheet = this.getSheetData();
         Command selection = sheet.getSelection();
         boolean found = false;
         SheetView view = (SheetView)this.owner;
         int x = this.pointer();
         int y = rows ? this.getRow() : this.getColumn();
         Pane main = sheet.getPane(3, 127);
         // Probes tolerance pixels to the left so a press just past a border still finds the pane
         // holding the item before it, unless the pointer is that close to the main pane's start.
         int probeX = x <= (rows ? main.rows : main.columns).start + snapTolerance ? x : x - snapTolerance;
         int paneIndex = rows ? sheet.findPane(y, probeX) : sheet.findPane(probeX, y);
         if (paneIndex >= 0) {
            Pane pane = sheet.getPane(paneIndex, 127);
            // The cross axis's headings: the other coordinate must lie in their header band.
            HeaderLayout headers = rows ? pane.columns : pane.rows;
            // y must lie in the column headings, the band above the rows
            if (!view.isResizeLocked() && y >= headers.start - headers.headerSize && y < headers.start) {
               // Fetches the pane again and switches to the axis being resized.
               pane = sheet.getPane(paneIndex, 0);
               headers = rows ? pane.rows : pane.columns;

               // For columns, slot -1 is tried first and stands for the end of the headings, with
               // the whole span from start to end as its width.
               for(int slot = rows ? 0 : -1; slot < headers.count; ++slot) {
                  if (slot == -1) {
                     this.columnIndex = -1;
                     int end = headers.end;
                     this.origin = end;
                     this.position = end;
                     this.width = end - headers.start;
                  } else {
                     this.columnIndex = headers.items[slot].index;
                     // the column's right border (an item's position is where it starts)
                     this.origin = headers.items[slot].position + headers.items[slot].getSize();
                     this.position = this.origin;
                     this.width = headers.items[slot].getSize();
                  }

                  this.dragOffset = x - this.position;
                  // The grab window is plus or minus tolerance, narrowed to just under half this
                  // item's size on the left and half the next item's on the right, so neighbouring
                  // borders' windows do not overlap. Example: a width of 6 gives -(3 - 1) = -2, so
                  // lower becomes -2; a next item of 10 gives 4, which leaves upper at 4, so
                  // offsets -2..4 grab this border.
                  int lower = -snapTolerance;
                  int upper = snapTolerance;
                  int halfWidth = -(this.width / 2 - 1);
                  int nextHalfWidth = slot != headers.count - 1 ? headers.items[slot + 1].getSize() / 2 - 1 : upper;
                  if (halfWidth > lower) {
                     lower = halfWidth;
                  }

                  if (nextHalfWidth < upper) {
                     upper = nextHalfWidth;
                  }

                  if (this.dragOffset >= lower && this.dragOffset <= upper) {
                     // past the border, skip the hidden columns that follow
                     while(this.dragOffset > 0 && this.columnIndex < (rows ? Cell.MAX_ROWS : Cell.MAX_COLUMNS) - 1 && this.columnIndex >= headers.firstIndex && !headers.isShown(this.columnIndex + 1)) {
                        ++this.columnIndex;
                        // A hidden item has no size, so the drag starts from zero; the loop stops
                        // on the last hidden item of the run, and that item is resized.
                        this.width = 0;
                     }

                     return true;
                  }
               }

               // No border had the pointer within its window, so the press is not taken.
               return found;
            } else {
               return found;
            }
         } else {
            return found;
         }
      }
   }

   @Override
   public boolean isEditable() {
      // Acts only when the pointer has moved off the tracked position. Each flushPreview toggles a
      // one-pixel line at position, so the calls around the update touch the old position and then
      // the new one. Without drag preview, the size is applied on every move.
      if (!this.isLocked() && this.pointer() != this.position + this.dragOffset) {
         this.flushPreview();
         this.position = this.pointer() - this.dragOffset;
         this.flushPreview();
         if (!this.getSheetData().getEnvironment().usesDragPreview()) {
            this.canLeave();
         }

         return true;
      } else {
         return true;
      }
   }

   @Override
   public boolean canLeave() {
      SheetHost sheet = this.getSheetData();
      SheetView view = (SheetView)this.owner;
      Command selection = sheet.getSelection();
      this.flushPreview();
      // Every branch starts from the dragged pixel size, width + (position - origin), rounded to
      // the nearest unit. For rows, 20 pixels at zoom 100 give 20 * 1500 / 100 = 300.
      int newWidth;
      int total;
      if (rows) {
         // a row's height is kept in twips, 15 to a pixel at 100%
         newWidth = (int)((this.width + (this.position - this.origin)) * 1500.0D / sheet.getZoom() + 0.5D);
      } else if (sheet.getCoEdit().usesTwips()) {
         // Twip widths are pixels * 1440 / resolution, with half a unit added for rounding, then
         // scaled by 100 / zoom. Example: at resolution 96, 64 pixels give (48 + 92160) / 96 =
         // 960, which stays 960 at zoom 100.
         int resolution = sheet.getCoEdit().getResolution();
         total = resolution / 2 + (this.width + (this.position - this.origin)) * 1440;
         newWidth = (int)((double)(total / resolution) * (100.0D / (double)sheet.getZoom()) + 0.5D);
      } else {
         // Otherwise the width is kept in 1/256 of a character width, rounded: charWidth 7 and 64
         // pixels give (3 + 16384) / 7 = 2341.
         int charWidth = sheet.getCell().getCharWidth(sheet.getViewOptions());
         total = charWidth / 2 + (this.width + (this.position - this.origin)) * 256;
         newWidth = total / charWidth;
      }

      // Clamped to 0..65280, so dragging past the opposite border gives zero rather than a
      // negative size.
      if (newWidth > 65280) {
         newWidth = 65280;
      } else if (newWidth < 0) {
         newWidth = 0;
      }

      SheetCommands commands = view.getCommands();
      if (this.columnIndex == -1) {
         commands.setDefaultColumnWidth(newWidth);
      } else {
         // With the wide-columns option set, the stored value is half the computed one.
         if (!rows && sheet.getViewOptions().isWideColumns()) {
            newWidth /= 2;
         }

         try {
            UndoableAction undo = null;
            // The undo entry is made before any size changes and is added only once every set has
            // succeeded; a CellException skips it and is reported instead.
            if (view.isUndoEnabled()) {
               undo = UndoableAction.forView(sheet, rows ? "Row Height" : "Column Width");
            }

            if (this.isNotInSelection()) {
               this.setSize(commands, this.columnIndex, this.columnIndex, newWidth);
            } else {
               for(int i = 0; i < selection.getCount(); ++i) {
                  if (this.isWhole(selection.get(i))) {
                     this.setSize(commands, this.first(selection.get(i)), this.last(selection.get(i)), newWidth);
                  }
               }
            }

            if (undo != null) {
               view.addUndo(undo);
            }
         } catch (CellException e) {
            sheet.reportError(e);
         }
      }

      return true;
   }

   /** Sets the width of columns (the height of rows, set by hand) first..last. */
   private void setSize(SheetCommands commands, int first, int last, int size) throws CellException {
      if (rows) {
         this.getSheetData().getModel().setRowHeight(first, last, size, false, false);
      } else {
         commands.setColumnWidth(first, last, size, false);
      }
   }

   void flushPreview() {
      if (this.getSheetData().getEnvironment().usesDragPreview()) {
         AbstractCanvas canvas = this.getSheet().getCanvas();
         if (rows) {
            canvas.invertRect(0, this.position, 32000, 1);
         } else {
            canvas.invertRect(this.position, 0, 1, 32000);
         }
         canvas.release();
      }

   }

   /**
    * True unless some whole-column (whole-row) range of the selection contains the grabbed index;
    * the first such range found ends the search.
    */
   boolean isNotInSelection() {
      Command selection = this.getSheetData().getSelection();
      boolean outside = true;

      for(int i = 0; i < selection.getCount(); ++i) {
         if (this.isWhole(selection.get(i))) {
            int first = this.first(selection.get(i));
            int last = this.last(selection.get(i));
            if (first <= this.columnIndex && last >= this.columnIndex) {
               outside = false;
               break;
            }
         }
      }

      return outside;
   }
}
