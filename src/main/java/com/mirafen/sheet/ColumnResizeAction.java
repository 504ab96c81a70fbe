package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.AbstractCanvas;

/**
 * Drags a column border in the header. Slot -1, the header's end border, sets the default column
 * width.
 */
class ColumnResizeAction extends SheetCellObject {
   /**
    * Pixels either side of a border that still count as a hit.
    */
   private static int snapTolerance = 4;
   int columnIndex;
   int dragOffset;
   int position;
   int origin;
   int width;

   ColumnResizeAction(SheetView view) {
      super(view, (short)25, false);
   }

   @Override
   public boolean canCopy() {
      SheetHost sheet = this.getSheetData();
      Command selection = sheet.getSelection();

      try {
         // Auto-fits the clicked column, or every whole-column range of the selection when that
         // column lies in one. Such ranges give their columns through getTop and getBottom.
         if (this.isNotInSelection()) {
            if (this.columnIndex >= 0) {
               sheet.autoFit(0, this.columnIndex, 1048575, this.columnIndex, true);
            }
         } else {
            for(int i = 0; i < selection.getCount(); ++i) {
               if (selection.get(i).spansAllColumns()) {
                  sheet.autoFit(0, selection.get(i).getTop(), 1048575, selection.get(i).getBottom(), true);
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
         int x = this.getRow();
         int y = this.getColumn();
         // Near the pane's left edge the pointer itself is probed; elsewhere a point snapTolerance
         // to its left is probed.
         int probeX = x <= sheet.getPane(3, 127).columns.start + snapTolerance ? x : x - snapTolerance;
         int paneIndex = sheet.findPane(probeX, y);
         if (paneIndex >= 0) {
            Pane pane = sheet.getPane(paneIndex, 127);
            HeaderLayout headers = pane.rows;
            // y must lie in the column headings, the band above the rows
            if (!view.isResizeLocked() && y >= headers.start - headers.headerSize && y < headers.start) {
               pane = sheet.getPane(paneIndex, 0);
               headers = pane.columns;

               // Slot -1 tries the header's end border before the real columns.
               for(int slot = -1; slot < headers.count; ++slot) {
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
                  int lower = -snapTolerance;
                  int upper = snapTolerance;
                  // The hit window is ±snapTolerance, narrowed to just under half this column's
                  // width on the left and half the next column's on the right. For example, widths
                  // 6 and 4 give a window of -2 to 1.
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
                     while(this.dragOffset > 0 && this.columnIndex < 16383 && this.columnIndex >= headers.firstIndex && !headers.isShown(this.columnIndex + 1)) {
                        ++this.columnIndex;
                        this.width = 0;
                     }

                     return true;
                  }
               }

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
      if (!this.isLocked() && this.getRow() != this.position + this.dragOffset) {
         // The old line is inverted away before the new one is drawn, since inverting twice
         // restores the canvas.
         this.flushPreview();
         this.position = this.getRow() - this.dragOffset;
         this.flushPreview();
         // Without drag preview the width is applied on every move.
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
      int newWidth;
      int total;
      if (sheet.getCoEdit().usesTwips()) {
         int resolution = sheet.getCoEdit().getResolution();
         // Half the divisor is added for rounding. total / resolution is integer division, so the
         // zoom scaling afterwards rounds a second time.
         total = resolution / 2 + (this.width + (this.position - this.origin)) * 1440;
         newWidth = (int)((double)(total / resolution) * (100.0D / (double)sheet.getZoom()) + 0.5D);
      } else {
         int charWidth = sheet.getCell().getCharWidth(sheet.getViewOptions());
         // Width is in 1/256 of a character. For example, charWidth 7 and 64 pixels give (3 + 64 *
         // 256) / 7 = 2341.
         total = charWidth / 2 + (this.width + (this.position - this.origin)) * 256;
         newWidth = total / charWidth;
      }

      // Clamped to 0..65280.
      if (newWidth > 65280) {
         newWidth = 65280;
      } else if (newWidth < 0) {
         newWidth = 0;
      }

      SheetCommands commands = view.getCommands();
      if (this.columnIndex == -1) {
         commands.setDefaultColumnWidth(newWidth);
      } else {
         // Wide-column mode halves per-column widths; the default width is not halved.
         if (sheet.getViewOptions().isWideColumns()) {
            newWidth /= 2;
         }

         try {
            UndoableAction undo = null;
            if (view.isUndoEnabled()) {
               // Undo is recorded only when enabled, and added after every width is set.
               undo = UndoableAction.forView(sheet, "Column Width");
            }

            if (this.isNotInSelection()) {
               commands.setColumnWidth(this.columnIndex, this.columnIndex, newWidth, false);
            } else {
               for(int i = 0; i < selection.getCount(); ++i) {
                  if (selection.get(i).spansAllColumns()) {
                     commands.setColumnWidth(selection.get(i).getTop(), selection.get(i).getBottom(), newWidth, false);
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

   void flushPreview() {
      if (this.getSheetData().getEnvironment().usesDragPreview()) {
         AbstractCanvas canvas = this.getSheet().getCanvas();
         // Vertical line one pixel wide at position, 32000 tall.
         canvas.invertRect(this.position, 0, 1, 32000);
         canvas.release();
      }

   }

   boolean isNotInSelection() {
      Command selection = this.getSheetData().getSelection();
      // True unless the column lies in a whole-column range of the selection.
      boolean outside = true;

      for(int i = 0; i < selection.getCount(); ++i) {
         if (selection.get(i).spansAllColumns()) {
            int first = selection.get(i).getTop();
            int last = selection.get(i).getBottom();
            if (first <= this.columnIndex && last >= this.columnIndex) {
               outside = false;
               break;
            }
         }
      }

      return outside;
   }
}
