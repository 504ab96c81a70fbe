/*
 * Chooses the border look of each cell in a sheet layout with row, column and data axes, and
 * returns a shared format record for it. cellAt resets four side states and works them out from
 * the cell's area kind, the display mode and the axes, partly through updateRow and updateCol,
 * which write the same fields. cellFor then turns the states, a criteria and two flags into a
 * record. Each record is built once per combination from the workbook's default shape, registered
 * with the workbook and kept in a flat cache. prepare must run before cellAt, because it sets the
 * mode and the flags that cellAt reads.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Criteria;
import com.mirafen.border.PaletteColor;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.ShapeRecord;
import com.mirafen.sheet.Workbook;

import java.util.Arrays;

/**
 * Вычисление границ ячеек и кэш соответствующих записей форматов.
 * Состояние границы (0, 1, 2) задает стиль из PRIMARY и цвет из SECONDARY.
 */
public final class BorderCalc {
   /**
    * Per-state lookup tables: a state of 0, 1 or 2 picks the border style from PRIMARY and the
    * colour index from SECONDARY at the same position, so a state outside 0..2 would fail with an
    * index error.
    */
   private static final byte[] PRIMARY = { 0, 1, 1 };
   private static final byte[] SECONDARY = { 0, 8, 1 };

   private SheetRecord sheet;
   private Workbook book;
   
   /**
    * Display mode set by prepare: 3 for grid mode, 2 for outline, 0 for plain and 1 otherwise.
    * Most branches of cellAt change states only in modes 1 and 2, so mode 0 mostly leaves every
    * side at state 0.
    */
   private short mode;
   
   /**
    * True only when prepare was allowed to create new entries and the rows are not compact; it
    * drives the second cache flag.
    */
   private boolean allowNew;
   /**
    * Whether the row axis was compact at the last prepare; it changes how updateRow picks hState
    * and turns several state 1 results into 2.
    */
   private boolean flagged;
   
   private Criteria defaultCriteria;
   /**
    * Flat cache of records keyed by index(). It holds 324 slots per criteria, because the four
    * states take 3 values each and the two flags 2 each (3*3*3*3*2*2).
    */
   private ShapeRecord[] cache;
   
   /**
    * Working states of the cell being computed: hState, vState, hEdge and vEdge become the left,
    * top, right and bottom sides in cellFor. They are reset at the start of each cellAt and shared
    * with updateRow and updateCol, so one instance must not compute two cells at once.
    */
   private int hState, vState, hEdge, vEdge;
   
   /**
    * Создает новый экземпляр.
    */
   BorderCalc( SheetRecord sheet ) {
      this.sheet = sheet;
      this.book = this.sheet.getWorkbook();
      // Sizes the cache for the current criteria count: with 2 criteria, index(2, 0, ...) gives
      // 2*324 = 648 slots, enough for the keys of criteria indexes 0 and 1.
      this.cache = new ShapeRecord[ index( book.getCriteriaCount(), 0, 0, 0, 0, 0, 0 ) ];
      this.defaultCriteria = book.getDefaultCriteria();
   }

   void prepare(boolean allow) {
      this.flagged = this.sheet.getRowAxis().isCompact();
      this.book.settings.refresh();

      RuleSettings settings = sheet.getRuleSettings();
      // Grid mode is tested first, so it wins when several modes report true.
      if (settings.isGridMode()) {
         mode = 3;
      } else if (settings.isOutlineMode()) {
         mode = 2;
      } else if (settings.isPlainMode()) {
         mode = 0;
      } else {
         mode = 1;
      }

      // Compact rows turn off the second flag even when new entries are allowed.
      this.allowNew = allow && !this.flagged;
   }

   void clearCache() {
      // Empties every slot but keeps the size, so records are rebuilt and registered again on
      // their next use.
      Arrays.fill((Object[])this.cache, (Object)null);
   }

   private int index(int base, int row, int col, int rowEdge, int colEdge, int flagA,
         int flagB) {
      // Mixed-radix key: the criteria index, then four states in base 3, then two flags in base 2.
      // For criteria 1, states 2,1,0,1 and flags 1,0 the steps are 1*3+2=5, 5*3+1=16, 16*3+0=48,
      // 48*3+1=145, 145*2+1=291, 291*2+0=582.
      base = base * 3 + row;
      base = base * 3 + col;
      base = base * 3 + rowEdge;
      base = base * 3 + colEdge;
      base = base * 2 + flagA;
      base = base * 2 + flagB;
      return base;
   }

   private int index(Criteria criteria, int row, int col, int rowEdge, int colEdge,
         int flagA, int flagB) {
      return this.index(criteria.getIndex(), row, col, rowEdge, colEdge, flagA, flagB);
   }

   private ShapeRecord cellFor(Criteria criteria, int row, int col, int rowEdge,
         int colEdge, int flagA, int flagB) {
      // Кэш может быть увеличен динамически.
      if (this.index(this.book.getCriteriaCount(), 0, 0, 0, 0, 0, 0) > this.cache.length) {
         // Criteria added to the workbook after construction would index past the old array. The
         // larger array keeps the existing entries in place, because the start of each criteria's
         // block of 324 slots does not depend on the count.
         ShapeRecord[] grown = new ShapeRecord[this.index(this.book.getCriteriaCount(), 0, 0, 0, 0, 0, 0)];
         System.arraycopy(this.cache, 0, grown, 0, this.cache.length);
         this.cache = grown;
      }

      int key = this.index(criteria, row, col, rowEdge, colEdge, flagA, flagB);
      // A null slot means this combination has not been built yet.
      ShapeRecord cached = this.cache[key];
      if (cached == null) {
         // The new record starts as a copy of the workbook's default shape. The state tables then
         // set each side's style and colour: the row state goes to the left side, col to the top,
         // rowEdge to the right and colEdge to the bottom.
         ShapeRecord created = (ShapeRecord)this.book.getDefaultShape().clone(this.book.getCloneInfo());
         created.criteria = criteria;
         created.border.leftStyle = PRIMARY[row];
         created.border.leftEdge = new PaletteColor(SECONDARY[row]);
         created.border.topStyle = PRIMARY[col];
         created.border.topEdge = new PaletteColor(SECONDARY[col]);
         created.border.rightStyle = PRIMARY[rowEdge];
         created.border.rightEdge = new PaletteColor(SECONDARY[rowEdge]);
         created.border.bottomStyle = PRIMARY[colEdge];
         created.border.bottomEdge = new PaletteColor(SECONDARY[colEdge]);
         created.highlighted = flagA != 0;
         // The second flag sets pattern 2; when the flag is off, the pattern stays as cloned.
         if (flagB != 0) {
            created.setPattern((short)2);
         }

         // The cache stores what register returns, not the clone itself, and that is what callers
         // receive.
         this.cache[key] = cached = this.book.register(created);
      }

      return cached;
   }

   private void updateRow(int row, int col) {
      // Only modes 1 and 2 change anything; in the other modes hState and hEdge stay as they were.
      switch (mode) {
      case 2:
      case 1:
         CellRange range = sheet.getRange();
         int firstRow = sheet.getDataFirstRow();
         int firstCol = sheet.getDataFirstColumn();
         // Columns at or past the first data column are treated as the column just before it: with
         // a first data column of 3, column 5 becomes 2.
         int clampedCol = col >= firstCol ? firstCol - 1 : col;

         // The first data row always gets state 1 on this side.
         if (row == firstRow) {
            hState = 1;
         } else if (sheet.getRowAxis().getItemCount() > 0) {
            RowInfo info = sheet.getRowAxis().getRowInfo(row - firstRow);
            if (this.flagged) {
               short type = info.getType();
               // Rows of type 0 or 14, and total rows, use the info of the row above for the test
               // below.
               if (type == 0 || type == 14 || info.isTotalRow()) {
                  info = sheet.getRowAxis().getRowInfo(row - firstRow - 1);
                  type = info.getType();
               }

               // On compact rows the result is state 2 when the type or total-row test still
               // holds, or when the row's extent reaches past the clamped column counted from the
               // range start; otherwise it is 1.
               this.hState = type == 0 || type == 14 || info.isTotalRow()
                     || info.getExtent() > clampedCol - range.getFirstColumn() + 1 ? 2 : 1;
            } else if (info.isCollapsed()) {
               hState = 1;
            } else {
               int start = info.getStart();
               // The state depends on where the row item starts. Take a range starting at column 0
               // and a first data column of 3: for column 2 or beyond, a start at or after offset
               // 2 gives 0 and an earlier start gives 1. For earlier columns, a start after the
               // offset gives 2, else 1.
               hState = clampedCol == firstCol - 1 ? (start >= clampedCol - range.getFirstColumn() ? 0 : 1)
                     : (start > clampedCol - range.getFirstColumn() ? 2 : 1);
            }

            // When the column axis shows fewer items than it has fields, columns past the last
            // item override the result with 2 on compact rows and 0 otherwise.
            if (sheet.getColumnAxis().getItemCount() < sheet.getColumnAxis().getFieldCount()
                  && col - firstCol >= sheet.getColumnAxis().getItemCount()) {
               hState = flagged ? 2 : 0;
            }
         }

         // The last row of the range sets hEdge to 1, which cellFor applies to the right side.
         if (row == range.getLastRow()) {
            hEdge = 1;
         }
      }

   }

   private void updateCol(int row, int col) {
      int firstRow = sheet.getDataFirstRow();
      int firstCol = sheet.getDataFirstColumn();
      switch (mode) {
      case 3:
      case 2:
         // In modes 3 and 2, a data cell on a merged row keeps the current states and returns
         // early; otherwise control falls through to the default branch.
         if (sheet.getRowAxis().getItemCount() > 0 && row >= firstRow && col >= firstCol
               && sheet.getRowAxis().getRowInfo(row - firstRow).isMerged()) {
            return;
         }
      default:
         // Only modes 1 and 2 set column states here, so mode 3 ends with no changes once the
         // merged-row check passes.
         switch (mode) {
         case 2:
         case 1:
            CellRange range = sheet.getRange();
            int offset = col - firstCol;
            int itemCount = sheet.getColumnAxis().getItemCount();
            // The first data column always gets state 1.
            if (col == firstCol) {
               vState = 1;
            } else if (itemCount > 0) {
               // For columns past the last column item, the first data row also gets hState 1. The
               // column right after the last item gets vState 1; the others get 2 on compact rows
               // and 0 otherwise.
               if (offset >= itemCount) {
                  if (row == firstRow) {
                     hState = 1;
                  }

                  vState = col == firstCol || offset == itemCount ? 1 : (flagged ? 2 : 0);
               } else {
                  // Row positions are measured from rowBase, the first row of the column field
                  // headers: a firstRow of 5 with 2 fields gives 3. Rows at or below the first
                  // data row are clamped to firstRow - 1.
                  int rowBase = firstRow - sheet.getColumnAxis().getFieldCount();
                  int clampedRow = row >= firstRow ? firstRow - 1 : row;
                  RowInfo info = sheet.getColumnAxis().getRowInfo(col - firstCol);
                  // A collapsed column item sets both vState and vEdge to 1.
                  if (info.isCollapsed()) {
                     vState = 1;
                     vEdge = 1;
                  } else {
                     int start = info.getStart();
                     vState = clampedRow == firstRow - 1 ? (start >= clampedRow - rowBase ? 0 : 1)
                           : (start > clampedRow - rowBase ? 2 : 1);
                  }
               }
            }

            // The last column of the range sets vEdge to 1, which cellFor places on the bottom
            // side.
            if (col == range.getLastColumn()) {
               vEdge = 1;
            }
         }
      }

   }

   ShapeRecord cellAt(int row, int col) {
      // Each shorter overload passes null for the missing item or criteria, so the area builds the
      // item and the criteria falls back as in the full method.
      return this.cellAt(row, col, (AbstractPivotItem)null, (Criteria)null);
   }

   ShapeRecord cellAt(int row, int col, Criteria criteria) {
      return this.cellAt(row, col, (AbstractPivotItem)null, criteria);
   }

   ShapeRecord cellAt(int row, int col, AbstractPivotItem item) {
      return this.cellAt(row, col, item, (Criteria)null);
   }

   ShapeRecord cellAt(int row, int col, AbstractPivotItem item,
         Criteria criteria) {
      CellRange range = sheet.getRange();
      int firstRow = sheet.getDataFirstRow();
      int firstCol = sheet.getDataFirstColumn();
      RowManager area = sheet.getAreaAt(row, col);
      int fA = 0, fB = 0;
      // All four states start at 0 on each call, so nothing carries over from the previous cell;
      // the branches below and the two helpers then set them.
      hState = 0;
      vState = 0;
      hEdge = 0;
      vEdge = 0;

      PivotField pivotField = null;
      // A given item wins; otherwise the area builds one for this cell, and outside any area the
      // item stays null.
      AbstractPivotItem current = item != null ? item
            : (area != null ? area.createRow(row, col) : null);
      if (current instanceof PivotField) {
         pivotField = (PivotField)current;
      }

      // Outside any area, mode 1 sets the first flag on the top-left cell of the range when the
      // data axis has exactly one entry. Mode 1 then falls through into mode 2's states: 1 on the
      // first range row or column and 2 elsewhere. Mode 3 uses 0 instead of 1 there.
      if (area == null) {
         switch (mode) {
         case 1:
            fA = row == range.getFirstRow() && col == range.getFirstColumn()
                  && sheet.getDataAxis().size() == 1 ? 1 : 0;
         case 2:
            hState = row != range.getFirstRow() ? 2 : 1;
            vState = col != range.getFirstColumn() ? 2 : 1;
            break;
         case 3:
            hState = row != range.getFirstRow() ? 2 : 0;
            vState = col != range.getFirstColumn() ? 2 : 0;
            break;
         }

         // The second flag is set here, in area kinds 1 and 2, and in the corner branch of kind 4,
         // but never for kind 3 or the rest of kind 4.
         fB = allowNew ? 1 : 0;
      } else {
         switch (area.getKind()) {
         case 1:
            // Kind 1 reads the row axis. With no row fields and no data entries it draws a plain
            // grid: 2 inside, and 1 on the first data row, the first range column and the last
            // range row.
            if (sheet.getRowAxis().getFieldCount() == 0 && sheet.getDataAxis().size() == 0) {
               switch (mode) {
               case 2:
               case 1:
                  hState = 2;
                  vState = 2;
                  hEdge = 2;
                  if (row == firstRow) {
                     hState = 1;
                  }

                  if (col == range.getFirstColumn()) {
                     vState = 1;
                  }

                  if (row == range.getLastRow()) {
                     hEdge = 1;
                  }
               }
            } else if (row == firstRow - 1) {
               switch (mode) {
               case 2:
                  vState = 1;
                  hState = 1;
                  break;
               case 1:
                  fA = 1;
                  vState = 1;
                  hState = 1;
               }
            } else if (sheet.getRowAxis().getItemCount() > 0) {
               RowInfo info = sheet.getRowAxis().getRowInfo(row - firstRow);
               // updateRow sets hState and hEdge first; the switch below then picks vState from
               // this row's info.
               this.updateRow(row, col);
               switch (mode) {
               case 2:
               case 1:
                  // vState is 1 on the first range column. Elsewhere it is 1 only when the rows
                  // are not compact and the row info covers the column, so compact rows always
                  // give 2 here.
                  if (col == range.getFirstColumn()) {
                     vState = 1;
                  } else if (info.isTotalRow()) {
                     vState = !flagged && col >= firstCol - 1 ? 1 : 2;
                  } else if (info.isMerged() || info.isBlankRow() || info.isCollapsed()) {
                     vState = !flagged && info.getExtent() > col - range.getFirstColumn() ? 1 : 2;
                  } else {
                     DrawableItem drawable = info.getItem(col - range.getFirstColumn());
                     vState = !flagged && !drawable.isEmpty() && (drawable.hasValue()
                           || info.getExtent() > col - range.getFirstColumn()) ? 1 : 2;
                  }
               }

               // When no criteria was given, the row item at this column offset supplies one,
               // provided the offset lies in [start, end) of the row info and the item is not
               // blank.
               if (criteria == null && info.getStart() <= col - range.getFirstColumn()
                     && info.getEnd() > col - range.getFirstColumn()) {
                  AbstractPivotItem rowItem = sheet.getRowAxis().getItem(col - range.getFirstColumn());
                  if (!rowItem.isBlank()) {
                     criteria = rowItem.resolveCriteria(true);
                  }
               }
            } else {
               // A row axis with fields or data but no items: hState and hEdge become 1, and
               // vState is 1 only on the first range column.
               switch (mode) {
               case 2:
               case 1:
                  hState = 1;
                  vState = col != range.getFirstColumn() ? 2 : 1;
                  hEdge = 1;
               }
            }

            fB = allowNew ? 1 : 0;
            break;
         case 2: {
            int fieldCount = sheet.getColumnAxis().getFieldCount();
            // rowBase is the first row of the column field headers. With firstRow 6 and 3 fields
            // it is 3, so rows 0 to 2 take the row < rowBase branch.
            int rowBase = firstRow - fieldCount;
            int offset = col - firstCol;
            int itemCount = sheet.getColumnAxis().getItemCount();
            int lastItem = itemCount - 1;
            columns : if (fieldCount == 0 && sheet.getDataAxis().size() == 0) {
               switch (mode) {
               case 2:
               case 1:
                  hState = 2;
                  vState = 2;
                  vEdge = 2;
                  if (row == range.getFirstRow()) {
                     hState = 1;
                  }

                  if (col == firstCol) {
                     vState = 1;
                  }

                  if (col == range.getLastColumn()) {
                     vEdge = 1;
                  }
               }
            } else if (row < rowBase) {
               // For rows above the field headers, modes 0 and 3 leave the labeled block at once
               // with all states at 0. Modes 1 and 2 share the assignments below, and mode 1 also
               // sets the first flag for offsets within the field count.
               switch (mode) {
               case 2:
                  break;
               case 1:
                  if (offset < fieldCount) {
                     fA = 1;
                  }
                  break;
               default:
                  break columns;
               }

               hState = 1;
               vState = col != firstCol ? 2 : 1;
               // vEdge is set to 1 on the last range column and on the last column item.
               if (col == range.getLastColumn() || offset == lastItem) {
                  vEdge = 1;
               }

               if (offset < fieldCount && offset == itemCount) {
                  vState = 1;
               }
            } else if (itemCount > 0) {
               // Columns past the last item get hState 2. vState is set only on rows above
               // firstRow - 1, except that on compact rows the column right after the last item
               // gets 1 on that row.
               if (offset >= itemCount) {
                  switch (mode) {
                  case 2:
                  case 1:
                     hState = 2;
                     if (row >= firstRow - 1) {
                        if (flagged && row == firstRow - 1 && offset == itemCount) {
                           vState = 1;
                        }
                     } else {
                        vState = col != firstCol && offset != itemCount ? 2 : 1;
                     }

                     if (col == range.getLastColumn()) {
                        vEdge = 1;
                     }
                  }
               } else {
                  RowInfo info = sheet.getColumnAxis().getRowInfo(offset);
                  // updateCol sets vState and vEdge first; hState is then recomputed from the
                  // column item's info, overriding any value updateCol set.
                  this.updateCol(row, col);
                  switch (mode) {
                  case 2:
                  case 1:
                     if (row == rowBase) {
                        hState = 1;
                     } else if (info.isTotalRow()) {
                        hState = row >= firstRow - 1 ? 1 : 2;
                     } else {
                        hState = info.getExtent() > row - rowBase ? 1 : 2;
                     }
                  }

                  // As in kind 1, a covering non-blank item supplies the criteria, here a column
                  // item chosen by the row offset from rowBase.
                  if (criteria == null && info.getStart() <= row - rowBase
                        && info.getEnd() > row - rowBase) {
                     AbstractPivotItem colItem = sheet.getColumnAxis().getItem(row - rowBase);
                     if (!colItem.isBlank()) {
                        criteria = colItem.resolveCriteria(true);
                     }
                  }
               }
            } else {
               switch (mode) {
               case 2:
               case 1:
                  hState = 2;
                  vState = col != firstCol ? 2 : 1;
                  if (col == range.getLastColumn()) {
                     vEdge = 1;
                  }
               }
            }

            fB = allowNew ? 1 : 0;
            break;
         }
         case 3:
            // A selected cell gets state 1 on all four sides in every mode, and the first flag
            // when it also lies in the area's header.
            if (area.isSelected(row, col)) {
               vEdge = 1;
               hEdge = 1;
               vState = 1;
               hState = 1;
               if (area.getHeader().containsPoint(row, col)) {
                  fA = 1;
               }
            } else if (criteria == null && pivotField != null
                  && pivotField.getStyle() != null) {
               criteria = current.resolveCriteria(true);
            }
            break;
         case 4: {
            int dataCount = sheet.getDataAxis().size();
            // Corner cells left of and above the data: only mode 1 sets states here, in the same
            // way as the outside-area case.
            if (row < firstRow && col < firstCol) {
               switch (mode) {
               case 1:
                  fA = row == range.getFirstRow() && col == range.getFirstColumn()
                        && dataCount == 1 ? 1 : 0;
                  hState = row != range.getFirstRow() ? 2 : 1;
                  vState = col != range.getFirstColumn() ? 2 : 1;
               }

               fB = allowNew ? 1 : 0;
            } else if (dataCount > 0) {
               // Data cells: both helpers run, updateRow first, and the criteria comes from the
               // current item when there is one.
               this.updateRow(row, col);
               this.updateCol(row, col);
               if (criteria == null && current != null) {
                  criteria = current.getCriteria();
               }
            } else {
               // No data entries: a plain grid with 2 inside, and 1 on the first data row and
               // column and on the last range row and column.
               switch (mode) {
               case 2:
               case 1:
                  hState = 2;
                  vState = 2;
                  hEdge = 2;
                  vEdge = 2;
                  if (row == firstRow) {
                     hState = 1;
                  }

                  if (col == firstCol) {
                     vState = 1;
                  }

                  if (row == range.getLastRow()) {
                     hEdge = 1;
                  }

                  if (col == range.getLastColumn()) {
                     vEdge = 1;
                  }
               }
            }
            break;
         }
         }
      }

      // Any branch that found no criteria uses the workbook default read at construction time.
      return this.cellFor(criteria != null ? criteria : defaultCriteria, hState,
            vState, hEdge, vEdge, fA, fB);
   }

   /**
    * Reports the compact-row flag captured by the latest prepare.
    */
   boolean isFlagged() {
      return flagged;
   }
}
