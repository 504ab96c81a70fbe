/*
 * Reads cell and range references made of letters and digits from a TokenScanner's code array and
 * stores the result as this object's own CellRange edges. parseRange reads one bound, an optional
 * separator and a second bound through parseBound. parseBound records flag bits and values for
 * each bound in two-slot arrays, which parseCell and the isFixed queries then read. A failed
 * parseRange puts the scanner back where it started. The remaining methods pass formula text to
 * the workbook's formula engine and wrap ranges as value sources.
 */
package com.mirafen.sheet;

import com.mirafen.core.CharTable2;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TokenScanner;
import com.mirafen.core.CellSink;

public class ReferenceParser extends CellRange
{
   /**
    * State of the most recent parse, overwritten by each call: matched says a second bound was
    * read, and slots 0 and 1 of each array belong to the first and second bound. columns holds the
    * parsed row index and rows holds the parsed column index.
    */
   boolean matched;
   byte[] flagBytes = new byte[2];
   int[] columns = new int[2];
   int[] rows = new int[2];

   public boolean parseInto(TokenScanner scanner, CellRange target, boolean swapBounds)
   {
      if (parseRange(scanner, swapBounds))
      {
         target.assign(this);
         return true;
      }

      return false;
   }

   public boolean parseRange(TokenScanner scanner, boolean swapBounds)
   {
      int state = 0;
      matched = false;
      int start = scanner.pos;
      if (parseBound(scanner, 0))
      {
         int mark = scanner.pos;
         if (!scanner.atEnd())
         {
            short c = scanner.codes[scanner.pos];
            // A ':' or '.' separator is consumed; '..' is consumed whole, while a single '.' sets
            // state to 1.
            if (c == 0x3A || c == 0x2E)
            {
               scanner.pos++;
               if (!scanner.atEnd())
               {
                  if (c == 0x2E)
                  {
                     if (scanner.codes[scanner.pos] == 0x2E)
                     {
                        scanner.pos++;
                     }
                     else
                     {
                        state = 1;
                     }
                  }

                  if (parseBound(scanner, 1))
                  {
                     // Orders each axis low to high and moves the matching '$' bit along with its
                     // value: rows 5 and 2 with flags 0x2 and 0 become 2 and 5 with flags 0 and
                     // 0x2.
                     if (swapBounds)
                     {
                        if (columns[0] > columns[1])
                        {
                           int t = columns[0];
                           columns[0] = columns[1];
                           columns[1] = t;
                           int diff = (flagBytes[0] ^ flagBytes[1]) & 2;
                           flagBytes[0] ^= diff;
                           flagBytes[1] ^= diff;
                        }

                        if (rows[0] > rows[1])
                        {
                           int t = rows[0];
                           rows[0] = rows[1];
                           rows[1] = t;
                           int diff = (flagBytes[0] ^ flagBytes[1]) & 1;
                           flagBytes[0] ^= diff;
                           flagBytes[1] ^= diff;
                        }
                     }

                     matched = true;
                  }
               }
            }
         }

         if (matched)
         {
            // Both bounds must lack the same parts: A:C and 1:3 pass, while A:3 fails. After a
            // single '.', both bounds must be complete cells.
            if ((flagBytes[0] & 12) != (flagBytes[1] & 12) ||
               (state != 0 && (flagBytes[0] & 12) != 0))
            {
            }
            else
            {
               setEdges(columns[0], rows[0], columns[1], rows[1]);
               return true;
            }
         }
         else if ((flagBytes[0] & 12) == 0)
         {
            // With no second bound, a complete first bound stands as a one-cell range, and the
            // scanner returns to the point just after it, giving back any separator it had already
            // consumed.
            flagBytes[1] = flagBytes[0];
            columns[1] = columns[0];
            rows[1] = rows[0];
            scanner.pos = mark;
            setEdges(columns[0], rows[0], columns[1], rows[1]);
            return true;
         }
      }

      scanner.pos = start;
      return false;
   }

   public boolean parseCell(TokenScanner scanner, CellPosition out)
   {
      // Only a complete single cell counts: a range, or a bound missing its letters or digits,
      // gives false.
      boolean result = parseRange(scanner, false);

      if (matched || (flagBytes[0] & 12) != 0)
      {
         result = false;
      }

      if (result)
      {
         // setEdges was given the row index first and the column second, and these reads follow
         // that order.
         out.row = getLeft();
         out.column = getTop();
      }

      return result;
   }

   public boolean isTopFixed()
   {
      // The bit is also set when the first bound has no letters, so a missing part never reads as
      // fixed.
      return (flagBytes[0] & 1) == 0;
   }

   public boolean isBottomFixed()
   {
      return (flagBytes[1] & 1) == 0;
   }

   public boolean isMatched()
   {
      return matched;
   }

   public boolean isLeftFixed()
   {
      return (flagBytes[0] & 2) == 0;
   }

   public boolean isRightFixed()
   {
      return (flagBytes[1] & 2) == 0;
   }

   public Copyable newInstance(EvalContext copyinfo)
   {
      throw new UnsupportedOperationException();
   }

   public void copy(CellSink source, EvalContext copyinfo)
   {
      throw new UnsupportedOperationException();
   }

   // Flag bits: 0x1 '$' before the letters, 0x2 '$' before the digits,
   // 0x8 no letters present, 0x4 no digits present.
   boolean parseBound(TokenScanner scanner, int index)
   {
      CharTable2 classifier = scanner.classifier;
      int bits = 0;
      int start = scanner.pos;
      // An optional leading '$'; if letters follow, it marks them, and otherwise it is left to
      // mark the digits.
      boolean absColumn = scanner.matchCode((short) 0x24);
      int column = parseColumn(scanner);

      if (column >= 0)
      {
         if (absColumn)
         {
            bits |= 0x1;
         }

         absColumn = scanner.matchCode((short) 0x24);
      }
      else
      {
         bits |= 0x9;
      }

      int row = parseRow(scanner);

      if (row >= 0)
      {
         if (absColumn)
         {
            bits |= 0x2;
         }
      }
      else
      {
         // A '$' with no digits after it voids the column as well, so the whole bound fails.
         if (absColumn)
         {
            column = -1;
         }

         bits |= 0x6;
      }

      if (row < 0 && column < 0)
      {
         scanner.pos = start;
         return false;
      }

      short next = scanner.peekCode();

      // A bound may not run into a name: A1_x is rejected because an underscore follows the
      // digits.
      if (classifier.isAlphanumeric(next) || next == 0x5F || next == 0x5C ||
         next == 0x3F || next == 0x21 || classifier.isSpecialRange(next))
      {
         scanner.pos = start;
         return false;
      }

      flagBytes[index] = (byte) bits;
      // A missing part takes the first edge for bound 0 and the last edge for bound 1, so A:C
      // spans rows 0 to MAX_ROWS - 1.
      columns[index] = row < 0 ? (index == 0 ? 0 : Cell.MAX_ROWS - 1) : row;
      rows[index] = column < 0 ? (index == 0 ? 0 : Cell.MAX_COLUMNS - 1) : column;
      return true;
   }

   // Reads upper-case letters as a bijective base-26 number (A = 1).
   static int parseColumn(TokenScanner scanner)
   {
      // AB gives 1 * 26 + 2 = 28 and returns 27. With no letters, or a value above MAX_COLUMNS,
      // the scanner stays where it is and the result is -1.
      int i = scanner.pos;
      long v = 0L;

      for (; i < scanner.limit; i++)
      {
         short c = scanner.codes[i];

         if (c > 0x5A || c < 0x41)
         {
            break;
         }

         v = v * 26L + (long) c - 64L;
      }

      if (v > 0L && v <= Cell.MAX_COLUMNS)
      {
         scanner.pos = i;
      }
      else
      {
         v = 0;
      }

      return (int) v - 1;
   }

   static int parseRow(TokenScanner scanner)
   {
      if (scanner.parseIntInRange(1, Cell.MAX_ROWS))
      {
         // Rows are read 1-based and returned 0-based; -1 means parseIntInRange found no row.
         return scanner.intValue - 1;
      }

      return -1;
   }

   /** The book whose formula engine parses the formula texts below; set by Workbook.getParser. */
   Workbook book;

   /** Parses formula text through the book's formula engine; the context hears each reference. */
   public ParsedFormula parse(com.mirafen.core.TextBuffer text, Workbook book, ParseContext context, short[] codes,
         com.mirafen.core.NumberFormatSpec format) throws RefException
   {
      // Parses at sheet 0 of the book passed in, using a fresh TokenScanner over the text.
      return (ParsedFormula) book.formulaEngine.parse(new TokenScanner(book.getContext(), text), context, book,
            book.getSheet(0), 0, 0, 0, codes, format);
   }

   /** The formula text of a spec, parsed at its cell (the book's first sheet when it names none). */
   public ParsedFormula resolve(CellSpec spec) throws SheetException
   {
      // Reads the field book, so that field must be set first; a null spec.cell falls back to
      // sheet 0.
      Cell sheet = spec.cell != null ? spec.cell : book.getSheet(0);
      try
      {
         return (ParsedFormula) book.formulaEngine.parse(spec.text, book, sheet, 0, 0, 0, null, book.getSettings());
      }
      catch (RefException e)
      {
         // The RefException is rethrown as a SheetException that carries only its message.
         throw new SheetException(e.getMessage());
      }
   }

   /** The cells a parsed reference covers on the given sheet, as the content of a pivot cache. */
   public ValueSource build(Cell sheet, ParsedFormula formula, boolean absolute, boolean shared)
   {
      // The formula must be a FormulaSource, and it is resolved against the field book.
      return new com.mirafen.n.biffwriter.RangeSource(sheet, ((FormulaSource) formula).resolve(book));
   }

   /** The content named by reference text; the range is the area the text was read from. */
   public ValueSource parse(Workbook book, String text, CellRange range)
   {
      return new com.mirafen.n.biffwriter.RangeSource(book.getSheet(0), range);
   }
}
