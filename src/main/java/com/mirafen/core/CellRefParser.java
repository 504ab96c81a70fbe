/*
 * Parses spreadsheet references such as "B3", "A1:C4", "A:C" or "3:7" into zero-based positions
 * and ranges, and reads hexadecimal numbers. parseRange and parseCell load the text into the
 * shared input buffer and reset the cursor pos. They then call parseColumn and parseRow, which
 * advance pos and write through a Boundable edge index: 0 for the first endpoint and 1 for the
 * second. A missing part or leftover text makes the public parsers throw CopyException.
 */
package com.mirafen.core;

import com.mirafen.sheet.Boundable;
import com.mirafen.sheet.CellPosition;
import com.mirafen.sheet.CellRange;

public class CellRefParser {
   /**
    * The helpers move this cursor forward through input. Both fields are instance state, so one
    * parser must not run two parses at once.
    */
   int pos = 0;
   TextBuffer input;

   public final CellRange parseRange(String src) throws CopyException {
      this.pos = 0;
      CellRange theRange = new CellRange();
      this.input = new TextBuffer(src);
      boolean yesColumn1 = this.parseColumn(theRange, 0);
      boolean yesRow1 = this.parseRow(theRange, 0);
      // A colon means a second endpoint follows. Without one, a single cell such as "B3" becomes a
      // range whose right and bottom equal its left and top.
      if (this.pos < this.input.size && this.input.buffer[this.pos] == ':') {
         if (!yesRow1 && !yesColumn1) {
            throw new CopyException();
         }

         ++this.pos;
         if (yesColumn1) {
            if (!this.parseColumn(theRange, 1)) {
               throw new CopyException();
            }
         } else {
            // With no letters before the colon, only digits were given, as in "3:7", and the span
            // 0 to 16383 is set with setRowSpan in place of the missing letters.
            theRange.setRowSpan(0, 16383);
         }

         if (yesRow1) {
            if (!this.parseRow(theRange, 1)) {
               throw new CopyException();
            }
         } else {
            theRange.setColumnSpan(0, 1048575);
         }
      } else {
         if (!yesRow1 || !yesColumn1) {
            throw new CopyException();
         }

         theRange.storeRight(theRange.getLeft());
         theRange.storeBottom(theRange.getTop());
      }

      // Anything left after the reference, as in "A1x", is rejected.
      if (this.pos < this.input.size) {
         throw new CopyException();
      } else {
         return theRange;
      }
   }

   public final CellPosition parseCell(String src) throws CopyException {
      CellPosition theCell = new CellPosition();
      this.input = new TextBuffer(src);
      this.pos = 0;
      if (this.parseColumn(theCell, 0) && this.parseRow(theCell, 0) && this.pos >= this.input.size) {
         return theCell;
      } else {
         throw new CopyException();
      }
   }

   /**
    * Reads decimal digits at pos and stores the number minus one, so "12" becomes 11. It returns
    * false when no digit was read, and -1 is stored in that case.
    */
   private boolean parseRow(Boundable theCell, int edge) {
      int startPos = this.pos;
      int row = 0;

      while(true) {
         while(this.pos < this.input.size) {
            char ch = this.input.buffer[this.pos];
            if (ch <= '9' && ch >= '0') {
               row = row * 10 + (ch - 48);
               ++this.pos;
            } else {
               theCell.setRow(edge, row - 1);
               return this.pos > startPos;
            }
         }

         theCell.setRow(edge, row - 1);
         return this.pos > startPos;
      }
   }

   /**
    * Reads letters of either case as a base-26 number with A as 1. "AB" gives 1, then 1*26+2=28,
    * which is stored zero-based as 27.
    */
   private boolean parseColumn(Boundable theCell, int edge) {
      int startPos = this.pos;
      int col = 0;

      while(true) {
         while(this.pos < this.input.size) {
            char ch = this.input.buffer[this.pos];
            if (ch < 'A' || ch > 'Z') {
               if (ch < 'a' || ch > 'z') {
                  break;
               }

               col = col * 26 + (ch - 97) + 1;
               ++this.pos;
            } else {
               col = col * 26 + (ch - 65) + 1;
               ++this.pos;
            }
         }

         theCell.setColumn(edge, col - 1);
         return this.pos > startPos;
      }
   }

   /**
    * Characters that are not hex digits are skipped, so "1F" and "1-F" both give 31. Past eight
    * digits the int wraps and high bits are lost.
    */
   public static int parseHex(String src) {
      TextBuffer input = new TextBuffer(src);
      int value = 0;

      for(int i = 0; i < input.length(); ++i) {
         char ch = input.charAt(i);
         if (ch <= '9' && ch >= '0') {
            value = value * 16 + ch - 48;
         } else if (ch <= 'F' && ch >= 'A') {
            value = value * 16 + ch - 65 + 10;
         } else if (ch <= 'f' && ch >= 'a') {
            value = value * 16 + ch - 97 + 10;
         }
      }

      return value;
   }
}
