/*
 * Moves text between a sheet and the text payload this class extends. Each action first checks for
 * an open inline editor and, if there is one, works on its text component. Otherwise it works on
 * the sheet's cell ranges: it copies the first selected range into the payload, or pastes text
 * into a single selected range.
 */
package com.mirafen.sheet;

import com.mirafen.core.FormulaException;
import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.ui2.TextEditor;
import com.mirafen.tool.DataFormat;
import com.mirafen.tool.TextPayload;

public class ActionHelper extends TextPayload {
   public void clearSelectionEffect(SheetHost sheet) {
      if (sheet.getInlineEditor() != null) {
         TextEditor editor = sheet.getInlineEditor().getComponent();
         if (editor != null) {
            editor.addObserver((Object)null);
         }
      } else {
         this.applyToRange(sheet);
      }

   }

   public void restoreSelectionEffect(SheetHost sheet) {
      if (sheet.getInlineEditor() != null) {
         TextEditor editor = sheet.getInlineEditor().getComponent();
         if (editor != null) {
            editor.removeObserver((Object)null);
         }
      } else {
         this.applyToRange(sheet);
      }

   }

   public static void fillSelection(SheetHost sheet, String text) throws CellException {
      if (sheet.getInlineEditor() != null) {
         TextEditor editor = sheet.getInlineEditor().getComponent();
         if (editor != null) {
            editor.replaceSelection(text);
         }
      } else {
         // only a single selected range can be filled
         if (sheet.getSelection().getCount() != 1) {
            throw new FormulaException(FormulaException.SELECTION_ERROR);
         }

         // The range runs from the selection start to the selection end. Text is pasted as
         // tab-separated cells, and the selection is then reset to that range with both trailing
         // position pairs at its top-left cell.
         RangeRef range = new RangeRef(sheet.getSelectionStart(), sheet.getSelectionEnd());
         Cell cell = sheet.getCell();
         cell.pasteText(text, range, false, false, '\t');
         sheet.getSelection().setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), range.getRow1(), range.getCol1(), range.getRow1(), range.getCol1());
      }

   }

   public static boolean canFillSelection(SheetHost sheet) {
      // True when exactly one range is selected or an editor is open, and in either case the
      // clipboard must also handle plain text.
      return (sheet.getSelection().getCount() == 1 || sheet.getInlineEditor() != null) && isSupported(sheet);
   }

   static boolean isSupported(SheetHost sheet) {
      return sheet.getEnvironment().getClipboard().canHandle(DataFormat.TEXT_FORMAT);
   }

   private void applyToRange(SheetHost sheet) {
      Cell cell = sheet.getCell();
      Command selection = sheet.getSelection();
      CoEdit coEdit = sheet.getCoEdit();
      // Pending co-edit changes are flushed first, and only range 0 of a multi-range selection is
      // copied.
      coEdit.flush();
      RangeBase range = selection.get(0);
      this.setText(cell.copyRange(range.getLeft(), range.getTop(), range.getRight(), range.getBottom(), false));
   }
}
