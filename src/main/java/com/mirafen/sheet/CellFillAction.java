package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.CellErrorTypes;

/**
 * Header action: on the header strip it prompts for a new row, column or corner label, and on the
 * corner alone it selects the whole sheet; on a cell it opens the cell's entry.
 */
public class CellFillAction extends SheetCellObject {
   CellFillAction(SheetView view, boolean flag) {
      this(view, (short)0, flag);
   }

   protected CellFillAction(SheetView view, short kind, boolean flag) {
      super(view, kind, flag);
   }

   @Override
   public boolean canCopy() {
      CellPosition hit = new CellPosition(-1, -1);
      SheetHost sheet = this.getSheetData();
      SheetView view = (SheetView)this.owner;
      ViewOptions options = sheet.getViewOptions();
      int x = this.getRow();
      int y = this.getColumn();
      int paneIndex = sheet.findPane(x, y);
      if (paneIndex >= 0) {
         Pane pane = sheet.getPane(paneIndex, 127);
         Cell cell = sheet.getCell();
         pane.hitTest(x, y, hit, false, false);
         // Column and row spans are half-open, so a point at end is outside.
         boolean inHeader = x <= pane.columns.headerSize || y <= pane.rows.headerSize;
         boolean inColumns = x >= pane.columns.start && x < pane.columns.end;
         boolean inRows = y >= pane.rows.start && y < pane.rows.end;
         boolean editEnabled = options.allowsHeaderEdit();
         if (inHeader) {
            // The pane becomes active on any header hit, even when no label edit follows.
            sheet.activatePane(paneIndex);
         }

         if (options.showsHeaders() && editEnabled && (inColumns || inRows) && inHeader) {
            // Permission 16 is checked when the point lies in the row span, otherwise 8; without
            // it an error is reported and no prompt appears.
            if (cell.isAllowed(inRows ? 16 : 8)) {
               try {
                  ErrorSource messages = ErrorSource.getInstance(sheet.getResources(), sheet.getEnvironment().getLanguage());
                  // The label offered comes from the hit test in this order: row, then column,
                  // then corner.
                  String label = sheet.getEnvironment().promptText(messages.getMessage(1073741886), hit.getRowIndex() > -1 ? cell.getRowLabel(hit.getRowIndex()) : (hit.getColumnIndex() > -1 ? cell.getColumnLabel(hit.getColumnIndex()) : cell.getCornerLabel()), 4, 50, -1, -1);
                  // On a null answer no label is changed.
                  if (label != null) {
                     // an empty entry clears the label
                     if (label.length() == 0) {
                        label = null;
                     }

                     SheetCommands commands = view.getCommands();
                     // Same row, column, corner order as the prompt, so the label written is the
                     // one that was shown.
                     if (hit.getRowIndex() > -1) {
                        commands.setRowLabel(hit.getRowIndex(), label);
                     } else if (hit.getColumnIndex() > -1) {
                        commands.setColumnLabel(hit.getColumnIndex(), label);
                     } else {
                        commands.setCornerLabel(label);
                     }
                  }
               } catch (CellException e) {
                  sheet.reportError(e);
               }
            } else {
               sheet.reportError(new CellErrorTypes(CellErrorTypes.BAD_FORMAT));
            }
         } else if (options.allowsSelectAll() && inHeader && !inColumns && !inRows) {
            view.select(false, true, false, 0, null);
         } else if (inColumns && inRows && sheet.getModel() != null) {
            // a double click on a cell opens its entry with its content, where in-cell editing is allowed
            sheet.getModel().startEdit(true, true, false);
            sheet.refresh();
         }
      }

      // The action always reports itself handled, whether or not anything changed.
      return true;
   }

   /** Whether the view is in add mode (a press adds to the selection). */
   protected boolean isAddMode() {
      return ((SheetView)this.owner).isAddMode();
   }

   /** Whether the view is in extend mode (a press extends the selection). */
   protected boolean isExtendMode() {
      return ((SheetView)this.owner).isExtendMode();
   }

   /** Whether the selection may be dragged: not on a protected sheet nor while an editor is open. */
   protected boolean isDragEnabled() {
      SheetHost sheet = this.getSheetData();
      return !sheet.isLocked() && sheet.getTextEditor().canDragFill();
   }

   @Override
   public boolean canLeave() {
      // Leaving fails if the pending edit cannot be committed; running out of memory is reported
      // as error code 3.
      try {
         ((SheetView)this.owner).commitEdit(true);
      } catch (OutOfMemoryError e) {
         this.getSheetData().reportError(new CellException((short)3));
         return false;
      } catch (CellException e) {
         this.getSheetData().reportError(e);
         return false;
      }

      return true;
   }
}
