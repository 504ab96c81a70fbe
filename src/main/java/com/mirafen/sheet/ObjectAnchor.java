/*
 * Cell-based bounds for a floating object, plus flags and absolute offsets that let it keep its
 * extent across row and column changes. captureBounds must run before applyBounds: it turns the
 * start and end cells, with their in-cell offsets, into positions along the row and column axes.
 * applyBounds turns those positions back into cells. The single-edge setters and box tests treat
 * an end offset of zero as ending on the border before the last cell.
 */
package com.mirafen.sheet;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;
import com.mirafen.model.ClientAnchor;

public class ObjectAnchor extends AnchorBounds implements ClientAnchor {
   public boolean fixedPosition;
   public boolean hasAnchor;
   /**
    * Absolute start positions along the row and column axes and the extents from them, filled by
    * captureBounds.
    */
   public long leftOffset;
   public long topOffset;
   public long widthSpan;
   public long heightSpan;

   public ObjectAnchor() {
   }

   public ObjectAnchor(FloatingObject source, Cell cell) {
      this();
      this.initFrom(source, cell);
   }

   @Override
   public Copyable newInstance(EvalContext copyInfo) {
      return new ObjectAnchor();
   }

   @Override
   public void copy(CellSink source, EvalContext copyInfo) {
      // Beyond the base bounds only the two flags are copied; the offsets are not.
      super.copy(source, copyInfo);
      ObjectAnchor other = (ObjectAnchor)source;
      this.fixedPosition = other.fixedPosition;
      this.hasAnchor = other.hasAnchor;
   }

   public void initFrom(FloatingObject source, Cell cell) {
      super.loadBounds(source);
      // fixedPosition comes from the source's resizable flag and hasAnchor from its movable flag.
      this.fixedPosition = source.resizable;
      this.hasAnchor = source.movable;
   }

   public void captureBounds(Cell cell) {
      // Nothing is captured when there is no anchor.
      if (this.hasAnchor) {
         this.leftOffset = cell.rowAxis.toOffset(this.getFirstRow(), this.firstRowOffset);
         this.topOffset = cell.columnAxis.toOffset(this.getFirstColumn(), this.firstColumnOffset);
         this.widthSpan = cell.rowAxis.toOffset(this.getLastRow(), this.lastRowOffset) - this.leftOffset;
         this.heightSpan = cell.columnAxis.toOffset(this.getLastColumn(), this.lastColumnOffset) - this.topOffset;
      }
   }

   public void applyBounds(Cell cell) {
      if (this.hasAnchor) {
         // A fixed anchor seeks its start again from the stored positions; otherwise the positions
         // are read again from the current start. Either way the end is recomputed as start plus
         // span, so the extent is kept: a start at 1000 with a span of 400 ends at whichever cell
         // holds 1400.
         if (this.fixedPosition) {
            cell.rowAxis.seek(this.leftOffset);
            this.setFirstRow(cell.rowAxis.index);
            this.firstRowOffset = (short)cell.rowAxis.fraction;
            cell.columnAxis.seek(this.topOffset);
            this.setFirstColumn(cell.columnAxis.index);
            this.firstColumnOffset = (short)cell.columnAxis.fraction;
         } else {
            this.leftOffset = cell.rowAxis.toOffset(this.getFirstRow(), this.firstRowOffset);
            this.topOffset = cell.columnAxis.toOffset(this.getFirstColumn(), this.firstColumnOffset);
         }

         cell.rowAxis.seek(this.leftOffset + this.widthSpan);
         this.setLastRow(cell.rowAxis.index);
         this.lastRowOffset = (short)cell.rowAxis.fraction;
         cell.columnAxis.seek(this.topOffset + this.heightSpan);
         this.setLastColumn(cell.columnAxis.index);
         this.lastColumnOffset = (short)cell.columnAxis.fraction;
      }
   }

   @Override
   public void skipped(ClientAnchor anchor) {
      copyBounds(this, (ObjectAnchor)anchor);
   }

   /**
    * Shifts only the end corner, so this resizes rather than moves.
    */
   public void moveBy(int columnDelta, int rowDelta) {
      this.setLastColumn(this.getLastColumn() + columnDelta);
      this.setLastRow(this.getLastRow() + rowDelta);
   }

   public void setStartColumn(int column) {
      super.setFirstColumn(column);
      this.firstColumnOffset = 0;
   }

   public void setStartRow(int row) {
      super.setFirstRow(row);
      this.firstRowOffset = 0;
   }

   public void setEndColumn(int column) {
      // The end is stored one past the given cell with a zero offset, so the object ends exactly
      // on that cell's far border.
      super.setLastColumn(column + 1);
      this.lastColumnOffset = 0;
   }

   public void setEndRow(int row) {
      super.setLastRow(row + 1);
      this.lastRowOffset = 0;
   }

   // an end offset of zero means the object stops at the border before the last cell
   @Override
   public boolean intersectsBox(int left, int top, int right, int bottom) {
      return left <= (this.lastColumnOffset != 0 ? this.getLastColumn() : this.getLastColumn() - 1) && right >= this.getFirstColumn() && top <= (this.lastRowOffset != 0 ? this.getLastRow() : this.getLastRow() - 1) && bottom >= this.getFirstRow();
   }

   @Override
   public boolean containsBox(int left, int top, int right, int bottom) {
      return this.getFirstColumn() >= left && this.getFirstRow() >= top && (this.lastColumnOffset != 0 ? this.getLastColumn() : this.getLastColumn() - 1) <= right && (this.lastRowOffset != 0 ? this.getLastRow() : this.getLastRow() - 1) <= bottom;
   }
}
