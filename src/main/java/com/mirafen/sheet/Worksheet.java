/*
 * Keeps a chart's data-source definition as formula references to sheet cells: four fixed slots
 * (label, title, value, unit), a growable list of extra slots, and a list of row records with five
 * slots each, one record per series. Public text setters parse reference text through the formula
 * engine, check what kind of reference it is, store it in a slot and mark the sheet changed.
 * Getters render stored references back to text. applyRanges and applyRange split one source range
 * into per-series records, finding header rows or columns and the orientation, and toFormula
 * rebuilds a single range from those records. Public accessors call lock() before their work and
 * unlock() in a finally block; update() re-syncs slot formats only while the dirty flag is set.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellFailure;
import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;
import com.mirafen.chart.CellBase;
import com.mirafen.chart.DataSource;

/**
 * Row 0 doubles as the current row: its slot 2 is the category/unit reference that setCurrent and
 * propagateUnit copy to every other record.
 */
public class Worksheet extends SheetBase {
   /**
    * Holds the reference to the whole source range; when set, hasLeadRef is true and toFormula
    * returns its text instead of rebuilding a range from the records.
    */
   CellSlot labelSlot;
   CellSlot titleSlot;
   CellSlot valueSlot;
   CellSlot unitSlot;
   /**
    * Grows on demand through extraSlot and ensureSlots, so reading an index past the end creates
    * empty slots rather than failing.
    */
   NodeArray extraSlots;
   /**
    * True when each record takes one column of the source (applyRange builds series from top to
    * bottom at column left+i); false when each record takes one row.
    */
   boolean horizontal;
   /**
    * Series records in order; index 0 is the current row used by currentSlot and currentRow.
    */
   private NodeArray rows;

   CellWriter newWriter() {
      return new CellWriter();
   }

   /**
    * A fresh sheet starts with empty fixed slots, no extra slots and no records.
    */
   Worksheet(BookContext book) {
      super(book);
      this.labelSlot = new CellSlot();
      this.titleSlot = new CellSlot();
      this.valueSlot = new CellSlot();
      this.unitSlot = new CellSlot();
      this.extraSlots = new NodeArray(CellSlot.class);
      this.rows = new NodeArray(CellRecord.class);
   }

   /**
    * Assigns no slot fields itself; copyFrom fills them from the source sheet.
    */
   protected Worksheet(Worksheet source, EvalContext context) {
      super(source, context);
   }

   @Override
   public Copyable createCopy(EvalContext context) {
      return new Worksheet(this, context);
   }

   /**
    * Each slot and both lists are copied through ObjectCopier with the same context, and dirty is
    * set so the next update() re-syncs all formats against the copy's cells.
    */
   @Override
   public void copyFrom(CellSink source, EvalContext context) {
      super.copyFrom(source, context);
      Worksheet other = (Worksheet)source;
      this.labelSlot = (CellSlot)ObjectCopier.copy(other.labelSlot, context);
      this.titleSlot = (CellSlot)ObjectCopier.copy(other.titleSlot, context);
      this.valueSlot = (CellSlot)ObjectCopier.copy(other.valueSlot, context);
      this.unitSlot = (CellSlot)ObjectCopier.copy(other.unitSlot, context);
      this.extraSlots = (NodeArray)ObjectCopier.copy(other.extraSlots, context);
      this.rows = (NodeArray)ObjectCopier.copy(other.rows, context);
      this.horizontal = other.horizontal;
      this.dirty = true;
   }

   /**
    * The 255-row cap is checked before taking the lock; with 255 records already present the call
    * throws CellFailure and nothing is added.
    */
   public void addRow() throws CellFailure {
      if (this.getRowCount() >= 255) {
         throw new CellFailure();
      } else {
         this.lock();

         try {
            this.rows.add((Object)this.newRow());
            this.rows.shrink();
            this.markChanged();
         } finally {
            this.unlock();
         }
      }
   }

   /**
    * slotFor throws RefException for an unknown kind or an out-of-range index; when the slot has
    * no reference the literal text of its format is returned.
    */
   @Override
   public String getText(short kind, int index) throws RefException {
      this.lock();

      String text;
      try {
         CellSlot slot = this.slotFor(kind, index);
         text = slot.textOrDefault(false);
      } finally {
         this.unlock();
      }

      return text;
   }

   /**
    * Does not lock. kind 1 reads an extra slot, kind 2 the unit slot and any other kind the value
    * slot; a slot without a reference yields null, because displayText returns null for a null
    * reference.
    */
   public String textAt(int kind, int index) {
      switch(kind) {
      case 1:
         return this.extraSlot(index).textOf(false);
      case 2:
         return this.unitSlot.textOf(false);
      default:
         return this.valueSlot.textOf(false);
      }
   }

   /**
    * Throws CellFailure while isLocked() is true; reads slot 2 of record 0 using the default
    * style.
    */
   public String currentText() throws CellFailure {
      this.lock();

      String text;
      try {
         this.ensureUnlocked();
         text = this.currentSlot().textOf(false);
      } finally {
         this.unlock();
      }

      return text;
   }

   /**
    * Same as currentText but renders with the alternate style, which getStyle maps to the
    * context's plain settings.
    */
   public String currentFormula() throws CellFailure {
      this.lock();

      String text;
      try {
         this.ensureUnlocked();
         text = this.currentSlot().textOf(true);
      } finally {
         this.unlock();
      }

      return text;
   }

   /**
    * Reads slot 0 (the series name); with no reference, text that differs from the chart's default
    * name for this position is returned, while text equal to it gives null.
    */
   public String rowText(int row) throws RefException {
      this.lock();

      String text;
      try {
         CellRecord record = this.rowAt(row);
         text = record.textOfSlot(row, false);
      } finally {
         this.unlock();
      }

      return text;
   }

   public String rowFormula(int row) throws RefException {
      this.lock();

      String text;
      try {
         CellRecord record = this.rowAt(row);
         text = record.textOfSlot(row, true);
      } finally {
         this.unlock();
      }

      return text;
   }

   @Override
   public String getTitle() {
      this.lock();

      String text;
      try {
         text = this.titleSlot.textOrDefault(false);
      } finally {
         this.unlock();
      }

      return text;
   }

   @Override
   public String getTitleRefText() {
      return this.titleSlot.textOf(false);
   }

   /**
    * Unlike currentText, this requires isLocked() to be true, otherwise CellFailure is thrown
    * before the row index is checked.
    */
   public String unitText(int row) throws RefException, CellFailure {
      this.lock();

      String text;
      try {
         this.ensureLocked();
         CellRecord record = this.rowAt(row);
         text = record.slotAt(2).textOf(false);
      } finally {
         this.unlock();
      }

      return text;
   }

   public String unitFormula(int row) throws RefException, CellFailure {
      this.lock();

      String text;
      try {
         this.ensureLocked();
         CellRecord record = this.rowAt(row);
         text = record.slotAt(2).textOf(true);
      } finally {
         this.unlock();
      }

      return text;
   }

   /**
    * Reads slot 1 (the values) with no lock-state requirement.
    */
   public String labelText(int row) throws RefException {
      this.lock();

      String text;
      try {
         CellRecord record = this.rowAt(row);
         text = record.slotAt(1).textOf(false);
      } finally {
         this.unlock();
      }

      return text;
   }

   public String labelFormula(int row) throws RefException {
      this.lock();

      String text;
      try {
         CellRecord record = this.rowAt(row);
         text = record.slotAt(1).textOf(true);
      } finally {
         this.unlock();
      }

      return text;
   }

   /**
    * Requires isWritable(); reads slot 3.
    */
   public String noteText(int row) throws RefException, CellFailure {
      this.lock();

      String text;
      try {
         this.ensureWritable();
         CellRecord record = this.rowAt(row);
         text = record.slotAt(3).textOf(false);
      } finally {
         this.unlock();
      }

      return text;
   }

   public String noteFormula(int row) throws RefException, CellFailure {
      this.lock();

      String text;
      try {
         this.ensureWritable();
         CellRecord record = this.rowAt(row);
         text = record.slotAt(3).textOf(true);
      } finally {
         this.unlock();
      }

      return text;
   }

   @Override
   public short getType() {
      return 0;
   }

   public boolean isHorizontal() {
      return this.horizontal;
   }

   /**
    * The index is validated before the count check, so an out-of-range row raises RefException;
    * removeRowAt does the removal and notifies the owner.
    */
   public void deleteRow(int row) throws RefException, CellFailure {
      this.lock();

      try {
         this.checkRowIndex(row);
         if (this.getRowCount() < 1) {
            throw new CellFailure();
         } else {
            this.removeRowAt(row);
         }
      } finally {
         this.unlock();
      }
   }

   /**
    * resetFormat runs before the slot changes so it sees whether the owner element is still empty;
    * text that is not an accepted reference is kept as literal text by setFromText.
    */
   @Override
   public void setText(short kind, int index, String text) throws RefException {
      this.lock();

      try {
         CellSlot slot = this.slotFor(kind, index);
         this.resetFormat(kind, index);
         slot.setFromText(text, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Unions and multi-series areas are allowed here; after assignment record 0's category
    * reference is pushed to all other records so every series shares one category set.
    */
   public void setCurrent(String text) throws RefException, CellFailure {
      this.lock();

      try {
         this.ensureUnlocked();
         this.currentSlot().assign(text, false, true, true, true);
         this.propagateUnit();
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Same as setCurrent but parses with the alternate style.
    */
   public void setCurrentRaw(String text) throws RefException, CellFailure {
      this.lock();

      try {
         this.ensureUnlocked();
         this.currentSlot().assign(text, true, true, true, true);
         this.propagateUnit();
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * rowWise becomes the orientation for the split into records; an unparsable or unusable
    * reference is ignored inside setTextRef, yet markChanged still runs.
    */
   public void setTextAt(String text, boolean rowWise) throws RefException {
      this.lock();

      try {
         this.setTextRef(text, rowWise, false, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Parses with the alternate style; otherwise identical to setTextAt.
    */
   public void setTextStrict(String text, boolean rowWise) throws RefException {
      this.lock();

      try {
         this.setTextRef(text, rowWise, true, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Writes slot 0 (the series name) of an existing record; text that fails as a reference is
    * stored as literal name text.
    */
   public void setFormulaAt(int row, String text) throws RefException {
      this.lock();

      try {
         CellRecord record = this.rowAt(row);
         record.slotAt(0).setFromText(text, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Same as setFormulaAt with the alternate parsing style.
    */
   public void setFormulaStrict(int row, String text) throws RefException {
      this.lock();

      try {
         CellRecord record = this.rowAt(row);
         record.slotAt(0).setFromText(text, true);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Takes no lock and does not mark the sheet changed; any title reference is dropped.
    */
   public void setDefaultText(String text) {
      this.titleSlot.setText(text);
   }

   /**
    * A rejected reference throws inside assign before setRef, so the title slot keeps its previous
    * value; empty parse results clear it.
    */
   public void setDefaultSilently(String text) {
      try {
         this.titleSlot.assign(text, false, false, false, true);
      } catch (RefException e) {
         ;
      }

   }

   /**
    * Non-reference text becomes the literal title.
    */
   @Override
   public void setTitle(String text) throws RefException {
      this.lock();

      try {
         this.titleSlot.setFromText(text, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Requires isLocked(); unions are accepted but a range that splits into several series is
    * rejected with RefException.
    */
   public void setUnitText(int row, String text) throws RefException, CellFailure {
      this.lock();

      try {
         this.ensureLocked();
         CellRecord record = this.rowAt(row);
         record.slotAt(2).assign(text, false, true, false, true);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Same checks as setUnitText using the alternate parsing style.
    */
   public void setUnitTextStrict(int row, String text) throws RefException, CellFailure {
      this.lock();

      try {
         this.ensureLocked();
         CellRecord record = this.rowAt(row);
         record.slotAt(2).assign(text, true, true, false, true);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * allowEmpty is false here, so text that parses to no reference throws RefException with
    * MISSING instead of clearing the slot.
    */
   public void setLabelText(int row, String text) throws RefException {
      this.lock();

      try {
         CellRecord record = this.rowAt(row);
         record.slotAt(1).assign(text, false, true, false, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Same as setLabelText with the alternate parsing style.
    */
   public void setLabelTextStrict(int row, String text) throws RefException {
      this.lock();

      try {
         CellRecord record = this.rowAt(row);
         record.slotAt(1).assign(text, true, true, false, false);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Requires isWritable(); writes slot 3, where empty input clears the reference.
    */
   public void setNoteText(int row, String text) throws RefException, CellFailure {
      this.lock();

      try {
         this.ensureWritable();
         CellRecord record = this.rowAt(row);
         record.slotAt(3).assign(text, false, true, false, true);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   /**
    * Same as setNoteText with the alternate parsing style.
    */
   public void setNoteTextStrict(int row, String text) throws RefException, CellFailure {
      this.lock();

      try {
         this.ensureWritable();
         CellRecord record = this.rowAt(row);
         record.slotAt(3).assign(text, true, true, false, true);
         this.markChanged();
      } finally {
         this.unlock();
      }

   }

   @Override
   public void validate() throws CellException {
      this.getChart().notifyChange(393216);
   }

   /**
    * Values come from the current record's slot 2 format: a range holding several series is split
    * by fillSeries along the direction most records grow; otherwise one array of points values is
    * built.
    */
   @Override
   public void fillValues(NodeArray target) {
      CellFormat2 format = this.currentSlot().format;
      int points = this.getChart().getPointCount();
      if (format.isMultiple(this.options.multiLevel)) {
         format.fillSeries(target, points, this.majorityIncreases(), this.options.multiLevel);
         // Walks series from last to first so removing one does not shift the ones still to be
         // checked.
         int index = target.size();

         // drop series whose values are all empty, keeping at least one
         while(index-- > 0 && target.size() > 1) {
            NodeArray values = (NodeArray)target.get(index);
            boolean allEmpty = true;
            // A null value counts as empty, so a series is kept only if some point holds a
            // non-empty value.
            int point = points;

            while(point-- > 0) {
               CellValue value = (CellValue)values.get(point);
               if (value != null && !value.isEmpty()) {
                  allEmpty = false;
                  break;
               }
            }

            if (allEmpty) {
               target.remove(index, 1);
            }
         }
      } else {
         // Example: with 3 points and an empty format, the single array gets defaultValue(0..2);
         // otherwise each point reads the format at that index.
         boolean empty = format.isEmpty();
         this.setArrayOfArrays(target, CellValue.class, 1);
         NodeArray values = (NodeArray)target.get(0);
         values.setSize(points, true);
         int point = points;

         while(point-- > 0) {
            values.set(point, empty ? this.defaultValue(point) : format.valueAt(point, this.options.multiLevel, false));
         }
      }

   }

   /**
    * kind 0 reads the value slot, kind 2 always yields null, and every other kind reads an extra
    * slot, growing the list if needed.
    */
   @Override
   public CellValue valueFor(short kind, int index) {
      switch(kind) {
      case 0:
         return this.valueSlot.cellAt(0);
      case 2:
         return null;
      default:
         return this.extraSlot(index).cellAt(0);
      }
   }

   /**
    * slot is shifted by one because record slot 0 holds the name: slot 0 reads the values, slot 1
    * the categories; a slot without a reference or with text values yields the default value.
    */
   @Override
   public CellValue valueAtIndex(int row, int point, int slot) {
      return this.rowAtRaw(row).valueAt(point, slot + 1);
   }

   /**
    * Reads row slot 2 (the categories) without the default value that stands for text categories
    * in valueAtIndex; a number of a sheet's column or row is the text its cell shows.
    */
   @Override
   public CellValue labelAt(int row, int point) {
      CellSlot slot = this.rowAtRaw(row).slotAt(2);
      CellValue value = slot.hasRef() ? slot.cellAt(point) : null;
      Cell cell = slot.format.getCell();
      if (value != null && value.isNumber() && cell != null && slot.format.isAreaRef()) {
         // A one-row area runs across, so the point moves along columns; example: top 4, left 2,
         // height 1, point 3 reads the formatted text at row 4, column 5.
         boolean across = slot.format.getHeight() == 1;
         value = new CellValue();
         value.setString(cell.getFormattedText(slot.format.getTop() + (across ? 0 : point), slot.format.getLeft() + (across ? point : 0)));
      }
      return value;
   }

   /**
    * Returns the number of values in the record's slot 1 for the current multi-level setting.
    */
   @Override
   public int kindAt(int row) {
      return this.rowAtRaw(row).typeAt(1);
   }

   @Override
   public int getRowCount() {
      return this.rows.size();
   }

   @Override
   public CellValue firstValueOf(int row) {
      return this.rowAtRaw(row).firstValue();
   }

   @Override
   public CellValue getTitleValue() {
      return this.titleSlot.cellAt(0);
   }

   /**
    * Every record counts as free unless multi-level mode is on, in which case flag 0 of the values
    * format decides.
    */
   @Override
   public boolean isFree(int row) {
      return this.rowAtRaw(row).isFree();
   }

   /**
    * Records whose name still equals the default for their position have that name cleared before
    * the shift, since positions change once a record is removed; takes no lock itself.
    */
   public void removeRowAt(int row) {
      int count = this.getRowCount();

      for(int i = 0; i < count; ++i) {
         CellRecord record = this.rowAtRaw(i);
         if (record.matchesDefault(i)) {
            record.formatAt(0).clear();
         }
      }

      this.rows.remove(row, 1);
      this.rows.shrink();
      // The owner drops the matching series so it stays aligned with the records.
      this.getOwner().removeSeries(row);
      this.markChanged();
   }

   /**
    * Any failure while clearing the title is ignored.
    */
   public void clearText() {
      try {
         this.setTitle((String)null);
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Runs only when dirty. If the label slot's ranges change after re-syncing, the records are
    * rebuilt from the new ranges, and cleared entirely when there are none; then every slot is
    * refreshed with initialization and multi-level mode is turned off.
    */
   @Override
   public void update() {
      if (this.dirty) {
         if (this.hasLeadRef()) {
            FormulaRenderer before = new FormulaRenderer();
            FormulaRenderer after = new FormulaRenderer();
            this.labelSlot.format.collectRanges(before);
            this.labelSlot.syncFormat();
            this.labelSlot.format.collectRanges(after);
            if (!before.sameAs(after) && !this.applyRanges(after.sheet, after, false)) {
               this.rows.setSize(0, false);
            }
         }

         this.refreshAll(true);
         this.dirty = false;
         this.options.multiLevel = false;
      }

   }

   /**
    * Example: kind 0 with index 2 and three extra slots returns extra slot 2; kind 2 with index -1
    * falls through and fails the range check, throwing INVALID.
    */
   CellSlot slotFor(short kind, int index) throws RefException {
      // value and unit slots fall through to the extra slots for nonzero indexes
      switch(kind) {
      case 0:
         if (index == 0) {
            return this.valueSlot;
         }
      case 2:
         if (index == 0) {
            return this.unitSlot;
         }
      case 1:
         if (index >= 0 && index < this.getOwner().getExtraCount()) {
            return this.extraSlot(index);
         }
         break;
      default:
         break;
      }

      throw new RefException(RefException.INVALID);
   }

   /**
    * Only an owner element that is empty and whose pattern is not fixed has its rotation reset:
    * auto rotation off and rotation code 2.
    */
   void resetFormat(short kind, int index) {
      CellBase element = this.getOwner().elementAt(kind, index);
      if (element != null && element.isEmpty() && !element.pattern.isFixed()) {
         com.mirafen.border.CellFormat2 alignment = element.pattern.alignment;
         alignment.setAutoRotation(false);
         alignment.setRotationCode(2);
      }

   }

   /**
    * Checked access that throws RefException for a bad index; rowAtRaw skips this check.
    */
   CellRecord rowAt(int row) throws RefException {
      this.checkRowIndex(row);
      return this.rowAtRaw(row);
   }

   /**
    * Throws CellFailure, with no detail, while isLocked() is true.
    */
   void ensureUnlocked() throws CellFailure {
      if (this.isLocked()) {
         throw new CellFailure();
      }
   }

   /**
    * Throws CellFailure when isWritable() is false.
    */
   void ensureWritable() throws CellFailure {
      if (!this.isWritable()) {
         throw new CellFailure();
      }
   }

   /**
    * Throws CellFailure when isLocked() is false, the opposite of ensureUnlocked.
    */
   void ensureLocked() throws CellFailure {
      if (!this.isLocked()) {
         throw new CellFailure();
      }
   }

   /**
    * Valid indexes run from 0 to getRowCount()-1; with no records every index fails.
    */
   void checkRowIndex(int row) throws RefException {
      if (row < 0 || row >= this.getRowCount()) {
         throw new RefException(RefException.INVALID);
      }
   }

   /**
    * Rebuilds the records from the command's ranges with orientation chosen from their shape, then
    * marks the sheet changed.
    */
   @Override
   void apply(Command command) {
      this.applyRanges(this.getAnchorCell(), command, true);
      this.markChanged();
   }

   @Override
   DataSource getDataSource() {
      return super.getDataSource();
   }

   /**
    * Builds a reference from the given cell to the range, using the cell's own index.
    */
   FormulaRef resolveRef(Cell cell, CellRange range) {
      return this.getFormulaEngine().refForRange(cell, cell.index, range);
   }

   /**
    * Both formats must come from the same cell. Mode 0 compares value counts, mode 1 asks whether
    * second starts one column right of first on the same top row, mode 2 whether it starts one row
    * below first in the same left column; example: first left 3 top 5 and second left 4 top 5 pass
    * mode 1.
    */
   boolean isAdjacent(CellFormat2 first, CellFormat2 second, short mode) {
      if (first.getCell() != second.getCell()) {
         return false;
      } else {
         switch(mode) {
         case 0:
            return first.valueCount(this.options.multiLevel, false) == second.valueCount(this.options.multiLevel, false);
         case 1:
            return first.getLeft() == second.getLeft() - 1 && first.getTop() == second.getTop();
         case 2:
            return first.getTop() == second.getTop() - 1 && first.getLeft() == second.getLeft();
         default:
            return false;
         }
      }
   }

   /**
    * A new record always has five fresh slots.
    */
   CellRecord newRow() {
      return new CellRecord();
   }

   /**
    * The index is decremented after a removal so the record that moved into position i is also
    * checked.
    */
   @Override
   void compact() {
      for(int i = 0; i < this.getRowCount(); ++i) {
         if (this.rowAtRaw(i) == null) {
            this.rows.remove(i--, 1);
         }
      }

   }

   /**
    * alternate selects the context's plain settings; otherwise the settings are fetched with a
    * fixed flag value.
    */
   NumberFormatSpec getStyle(boolean alternate) {
      CellContext context = this.getContext();
      return alternate ? context.getSettings() : context.getSettings(536870912);
   }

   /**
    * Slot 2 of record 0; with no records rowAtRaw(0) is called on an empty list.
    */
   CellSlot currentSlot() {
      return this.currentRow().slotAt(2);
   }

   CellRecord currentRow() {
      return this.rowAtRaw(0);
   }

   /**
    * Enumeration order is label, title, value, unit, extra slots from last to first, then records
    * from last to first with their slots from last to first; count advances only for slots that
    * hold a reference. Example: if only title and value have references, index 0 is the title and
    * index 1 the value. holderAt and refCount must keep this same order.
    */
   @Override
   FormulaRef refAt(int index) {
      int count = 0;
      int i;
      if (this.hasLeadRef() && count++ == index) {
         return this.labelSlot.ref;
      } else if (this.titleSlot.hasRef() && count++ == index) {
         return this.titleSlot.ref;
      } else if (this.valueSlot.hasRef() && count++ == index) {
         return this.valueSlot.ref;
      } else if (this.unitSlot.hasRef() && count++ == index) {
         return this.unitSlot.ref;
      } else {
         FormulaRef ref;
         for(i = this.extraSlots.size(); i-- > 0; ) {
            ref = this.extraSlot(i).ref;
            if (ref != null && count++ == index) {
               return ref;
            }
         }

         i = this.getRowCount();

         while(i-- > 0) {
            CellRecord row = this.rowAtRaw(i);
            int slot = row.slotCount();

            while(slot-- > 0) {
               ref = row.refAt(slot);
               if (ref != null && count++ == index) {
                  return ref;
               }
            }
         }

         return null;
      }
   }

   /**
    * Uses the same order and counting as refAt but returns the slot, so index i here and in refAt
    * name the same reference.
    */
   @Override
   public RefHolder holderAt(int index) {
      int count = 0;
      int i;
      if (this.hasLeadRef() && count++ == index) {
         return this.labelSlot;
      } else if (this.titleSlot.hasRef() && count++ == index) {
         return this.titleSlot;
      } else if (this.valueSlot.hasRef() && count++ == index) {
         return this.valueSlot;
      } else if (this.unitSlot.hasRef() && count++ == index) {
         return this.unitSlot;
      } else {
         CellSlot slot;
         for(i = this.extraSlots.size(); i-- > 0; ) {
            slot = this.extraSlot(i);
            if (slot.hasRef() && count++ == index) {
               return slot;
            }
         }

         i = this.getRowCount();

         while(i-- > 0) {
            CellRecord row = this.rowAtRaw(i);
            int slotIndex = row.slotCount();

            while(slotIndex-- > 0) {
               slot = row.slotAt(slotIndex);
               if (slot.hasRef() && count++ == index) {
                  return slot;
               }
            }
         }

         return null;
      }
   }

   /**
    * Counts exactly the slots that refAt and holderAt can return, so valid indexes run from 0 to
    * this count minus one.
    */
   @Override
   public int refCount() {
      int count = 0;
      if (this.hasLeadRef()) {
         ++count;
      }

      if (this.titleSlot.hasRef()) {
         ++count;
      }

      if (this.valueSlot.hasRef()) {
         ++count;
      }

      if (this.unitSlot.hasRef()) {
         ++count;
      }

      int i;
      for(i = this.extraSlots.size(); i-- > 0; ) {
         if (this.extraSlot(i).hasRef()) {
            ++count;
         }
      }

      i = this.getRowCount();

      while(i-- > 0) {
         CellRecord row = this.rowAtRaw(i);

         for(int slot = row.slotCount(); slot-- > 0; ) {
            if (row.refAt(slot) != null) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Tries to express all records as one rectangle: record 0's values give the start, each later
    * record must match the previous one's value count and sit one column right or one row below,
    * and units or names must sit directly left of or above the values. Any record that breaks the
    * pattern makes the result null.
    */
   String toFormula(boolean alternate) {
      if (this.hasLeadRef()) {
         return this.labelSlot.textOf(alternate);
      } else {
         this.update();
         CellRange range = new CellRange();
         CellFormat2 previous = null;
         Cell cell = this.getAnchorCell();
         boolean rowWise = this.horizontal;
         int count = this.getRowCount();

         for(int i = 0; i < count; ++i) {
            CellRecord row = this.rowAtRaw(i);
            // While locked, a record with a category or slot 3 reference cannot be expressed as
            // one range.
            if (this.isLocked() && (row.refAt(2) != null || row.refAt(3) != null)) {
               return null;
            }

            CellFormat2 values = row.formatAt(1);
            if (!values.isCellRef() && !values.isAreaRef()) {
               return null;
            }

            if (i == 0) {
               values.getBounds(range);
               cell = values.getCell();
               // A single cell is treated as row-wise; an area is row-wise when it is no wider
               // than tall, e.g. a 1×5 column gives true.
               rowWise = values.isCellRef() ? true : values.getWidth() <= values.getHeight();
               if (!this.isLocked() && row.refAt(2) != null) {
                  CellFormat2 unit = row.formatAt(2);
                  if (!unit.isCellRef() && !unit.isAreaRef()) {
                     return null;
                  }

                  if (!this.isAdjacent(unit, values, (short)0)) {
                     return null;
                  }

                  // Example: values B2:B6 with categories A2:A6 pass mode 1, so the range grows to
                  // start at column A and the layout is column-wise.
                  if (this.isAdjacent(unit, values, (short)1)) {
                     range.storeLeft(range.getLeft() - 1);
                     rowWise = true;
                  } else {
                     if (!this.isAdjacent(unit, values, (short)2)) {
                        return null;
                     }

                     // Categories in the row directly above the values extend the range upward by
                     // one row instead.
                     range.storeTop(range.getTop() - 1);
                     rowWise = false;
                  }
               }
            } else {
               if (!this.isAdjacent(previous, values, (short)0)) {
                  return null;
               }

               // A record one column to the right widens the range by one column; one row below
               // deepens it by one row.
               if (this.isAdjacent(previous, values, (short)1)) {
                  range.storeRight(range.getRight() + 1);
                  rowWise = true;
               } else {
                  if (!this.isAdjacent(previous, values, (short)2)) {
                     return null;
                  }

                  range.storeBottom(range.getBottom() + 1);
                  rowWise = false;
               }
            }

            // A name reference must be a single cell; only record 0 moves the range edge, later
            // names just confirm the orientation.
            if (row.refAt(0) != null) {
               CellFormat2 label = row.formatAt(0);
               if (!label.isCellRef()) {
                  return null;
               }

               if (this.isAdjacent(label, values, (short)1)) {
                  if (i == 0) {
                     range.storeLeft(range.getLeft() - 1);
                  }

                  rowWise = false;
               } else {
                  if (!this.isAdjacent(label, values, (short)2)) {
                     return null;
                  }

                  if (i == 0) {
                     range.storeTop(range.getTop() - 1);
                  }

                  rowWise = true;
               }
            } else if (!row.matchesDefault(i)) {
               return null;
            }

            previous = values;
         }

         // The orientation found while rebuilding is stored, so calling toFormula can change
         // isHorizontal().
         this.horizontal = rowWise;
         TextBuffer text = this.displayText(this.resolveRef(cell, range), alternate);
         return text.toString();
      }
   }

   /**
    * No bounds check; callers that need validation go through rowAt.
    */
   CellRecord rowAtRaw(int row) {
      return (CellRecord)this.rows.get(row);
   }

   /**
    * Example: with two extra slots, index 4 grows the list to five and creates slots 2 to 4 before
    * returning slot 4.
    */
   CellSlot extraSlot(int index) {
      if (index >= this.extraSlots.size()) {
         this.ensureSlots(index + 1);
      }

      return (CellSlot)this.extraSlots.get(index);
   }

   /**
    * Counts areas taller than wide against areas wider than tall, counting each part of a union on
    * its own; squares count for neither and ties give true. Example: a 1×5 area and a 3×2 area
    * give 1 against 1, so true.
    */
   boolean majorityIncreases() {
      int taller = 0;
      int wider = 0;
      int count = this.getRowCount();

      for(int i = 0; i < count; ++i) {
         CellFormat2 values = this.rowAtRaw(i).formatAt(1);
         if (values.isAreaRef()) {
            int width = values.getWidth();
            int height = values.getHeight();
            if (height > width) {
               ++taller;
            } else if (width > height) {
               ++wider;
            }
         } else if (values.isUnion()) {
            FormulaRenderer ranges = values.getRangeList();
            int rangeCount = ranges.getCount();

            for(int j = 0; j < rangeCount; ++j) {
               CellRange range = ranges.rangeAt(j);
               int width = range.getWidth();
               int height = range.getHeight();
               if (height > width) {
                  ++taller;
               } else if (width > height) {
                  ++wider;
               }
            }
         }
      }

      return taller >= wider;
   }

   /**
    * A null cell gives false; a cell without a result, or whose result type is 3 or 4, gives true.
    * applyRange uses this to decide whether edge cells are headers.
    */
   boolean isSpillable(CellData data) {
      if (data == null) {
         return false;
      }

      if (data.hasResult()) {
         short type = data.getResult().getType();
         if (type != 3 && type != 4) {
            return false;
         }
      }

      return true;
   }

   boolean hasLeadRef() {
      return this.labelSlot.hasRef();
   }

   /**
    * Ranges with more rows or columns than the chart's point limit return true without scanning;
    * otherwise every cell must pass isSpillable.
    */
   boolean fitsInRange(CellRange range, Cell cell) {
      int height = range.getHeight();
      int width = range.getWidth();
      int limit = this.getChart().getMaxPoints();
      if (height <= limit && width <= limit) {
         for(int row = 0; row < height; ++row) {
            for(int column = 0; column < width; ++column) {
               if (!this.isSpillable(cell.dataAt(range.getLeft() + column, range.getTop() + row))) {
                  return false;
               }
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * Resolves the reference relative to the anchor cell at offset 0,0.
    */
   CellFormat2 formatOf(FormulaRef ref) {
      return this.getFormulaEngine().formatFor(ref, this.getAnchorCell(), 0, 0, false);
   }

   /**
    * parseRef may return null; assign treats that as empty input and setTextRef as invalid.
    */
   FormulaRef parseRef(String text, boolean alternate) throws RefException {
      return this.getFormulaEngine().refFor(this.getFormulaEngine().parse(text, this.getRefContext(), this.getAnchorCell(), 0, 0, 3211264, null, this.getStyle(alternate)));
   }

   /**
    * With zero ranges nothing changes and false is returned. Otherwise the reference context is
    * reset, the records are rebuilt from every range, refreshed without initialization, and
    * trimmed.
    */
   boolean applyRanges(Cell cell, ItemSource ranges, boolean chooseDirection) {
      boolean applied = false;
      int count = ranges.getCount();
      if (count > 0) {
         this.getRefContext().reset();
         this.rows.setSize(0, false);

         for(int i = 0; i < count; ++i) {
            this.applyRange(cell, ranges.getItem(i), i == 0, chooseDirection);
         }

         this.refreshAll(false);
         if (!this.isLocked() && this.currentRow().refAt(2) == null) {
            int rowCount = this.getRowCount();
            if (rowCount > 1) {
               boolean matching = true;

               for(int i = 1; i < rowCount; ++i) {
                  if (!this.isAdjacent(this.rowAtRaw(i).formatAt(1), this.rowAtRaw(i - 1).formatAt(1), (short)0)) {
                     matching = false;
                     break;
                  }
               }

               // Example: three records of four values each, where record 0's cells all pass
               // fitsInRange, leave two records whose slot 2 is record 0's old values reference.
               if (matching) {
                  // a row whose cells can all spill becomes the unit row of the others
                  for(int i = 0; i < rowCount; ++i) {
                     CellRecord row = this.rowAtRaw(i);
                     CellFormat2 values = row.formatAt(1);
                     CellRange range = new CellRange();
                     values.getBounds(range);
                     if (this.fitsInRange(range, cell)) {
                        FormulaRef unitRef = row.refAt(1);
                        this.rows.remove(i, 1);
                        int remaining = this.getRowCount();

                        for(int j = 0; j < remaining; ++j) {
                           this.rowAtRaw(j).setRef(2, unitRef);
                        }
                        break;
                     }
                  }
               }
            }
         }

         this.rows.shrink();
         applied = true;
      }

      return applied;
   }

   /**
    * Full-row or full-column ranges are first clipped to the cell's bounds; a range that misses
    * them adds no records.
    */
   void applyRange(Cell cell, RangeBase source, boolean first, boolean chooseDirection) {
      CellRange range = new CellRange(source);
      boolean allRows = range.spansAllRows();
      boolean allColumns = range.spansAllColumns();
      if (allRows || allColumns) {
         CellRange bounds = new CellRange();
         cell.getBounds(bounds);
         if (!range.intersect(bounds)) {
            return;
         }

         if (chooseDirection) {
            chooseDirection = false;
            // For a full range the orientation follows its shape: a range spanning all columns
            // gives false, any other full range gives true.
            this.horizontal = !allColumns;
         }
      }

      // Example: an empty corner in a 3×4 range gives both a top and a left header, and the data
      // shrinks by one row and one column.
      CellRange leftHeader = null;
      CellRange topHeader = null;
      if (!range.isSingleCell()) {
         boolean hasLeftHeader = false;
         boolean hasTopHeader = false;
         boolean wide = range.getWidth() > 1;
         boolean tall = range.getHeight() > 1;
         CellData corner = cell.dataAt(range.getLeft(), range.getTop());
         // a filled corner cell decides from the edge cells whether the first row or column holds headers
         if (corner != null && !corner.isEmpty()) {
            if (tall) {
               if (wide) {
                  // With a filled corner in a two-dimensional range, the bottom-left cell decides
                  // the left header and the top-right cell the top header.
                  hasLeftHeader = this.isSpillable(cell.dataAt(range.getLeft(), range.getBottom()));
                  hasTopHeader = this.isSpillable(cell.dataAt(range.getRight(), range.getTop()));
               } else {
                  hasTopHeader = this.isSpillable(corner);
               }
            } else {
               hasLeftHeader = this.isSpillable(corner);
            }
         } else {
            hasTopHeader = tall;
            hasLeftHeader = wide;
         }

         if (hasTopHeader) {
            if (hasLeftHeader) {
               topHeader = new CellRange(range.getLeft() + 1, range.getTop(), range.getRight(), range.getTop());
               leftHeader = new CellRange(range.getLeft(), range.getTop() + 1, range.getLeft(), range.getBottom());
               range.storeLeft(range.getLeft() + 1);
               range.storeTop(range.getTop() + 1);
            } else {
               topHeader = new CellRange(range.getLeft(), range.getTop(), range.getRight(), range.getTop());
               range.storeTop(range.getTop() + 1);
            }
         } else if (hasLeftHeader) {
            leftHeader = new CellRange(range.getLeft(), range.getTop(), range.getLeft(), range.getBottom());
            range.storeLeft(range.getLeft() + 1);
         }
      }

      // count is the number of series; when horizontal, series run down columns, so the headers
      // swap roles and leftHeader always holds the per-series names.
      int count = range.getHeight();
      int width = range.getWidth();
      if (chooseDirection) {
         // Example: a range 2 wide and 10 tall gives true, making two column series of ten points.
         this.horizontal = width <= count;
      }

      if (this.horizontal) {
         CellRange swap = topHeader;
         topHeader = leftHeader;
         leftHeader = swap;
         count = width;
      }

      CellRange series = new CellRange();

      for(int i = 0; i < count; ++i) {
         CellRecord row = this.newRow();
         this.rows.add((Object)row);
         if (this.horizontal) {
            series.setEdges(range.getLeft() + i, range.getTop(), range.getLeft() + i, range.getBottom());
         } else {
            series.setEdges(range.getLeft(), range.getTop() + i, range.getRight(), range.getTop() + i);
         }

         row.setRef(1, this.resolveRef(cell, series));
         if (leftHeader != null) {
            // The name cell for series i is the header's start moved by i along the series
            // direction.
            int column = leftHeader.getLeft();
            int line = leftHeader.getTop();
            if (this.horizontal) {
               column += i;
            } else {
               line += i;
            }

            series.setCorner(column, line);
            row.setRef(0, this.resolveRef(cell, series));
         }

         if (topHeader != null) {
            FormulaRef unitRef;
            // Only the first range resolves its own category header; later ranges reuse record 0's
            // reference so all series share one category set.
            if (first) {
               unitRef = this.resolveRef(cell, topHeader);
            } else {
               unitRef = this.currentRow().refAt(2);
            }

            row.setRef(2, unitRef);
         }
      }

   }

   @Override
   void invalidate() {
      this.markChanged();
   }

   /**
    * initialize is true from update(), which lets empty names receive default series names and
    * category kinds be recomputed.
    */
   void refreshAll(boolean initialize) {
      this.titleSlot.syncFormat();
      this.valueSlot.syncFormat();
      this.unitSlot.syncFormat();
      int count = this.extraSlots.size();

      for(int i = 0; i < count; ++i) {
         this.extraSlot(i).syncFormat();
      }

      this.refreshRows(this.rows, initialize);
   }

   /**
    * Each record receives its position, which decides its default series name.
    */
   void refreshRows(NodeArray records, boolean initialize) {
      int count = records.size();

      for(int i = 0; i < count; ++i) {
         CellRecord record = (CellRecord)records.get(i);
         record.refresh(initialize, i);
      }

   }

   /**
    * The old orientation is restored when applyRanges finds no ranges; any RefException is
    * swallowed, leaving the records unchanged. keepRef decides whether the label slot stores the
    * parsed reference or is cleared.
    */
   void setTextRef(String text, boolean rowWise, boolean alternate, boolean keepRef) throws RefException {
      try {
         FormulaRef ref = this.parseRef(text, alternate);
         if (ref == null) {
            throw new RefException(RefException.INVALID);
         } else {
            CellFormat2 format = this.formatOf(ref);
            FormulaRenderer ranges = new FormulaRenderer();
            if (!format.collectRanges(ranges)) {
               throw new RefException(RefException.INVALID);
            } else {
               boolean previous = this.horizontal;
               this.horizontal = rowWise;
               if (this.applyRanges(ranges.sheet, ranges, false)) {
                  this.labelSlot.setRef(keepRef ? ref : null);
                  this.labelSlot.syncFormat();
               } else {
                  this.horizontal = previous;
               }

            }
         }
      } catch (RefException e) {
         ;
      }
   }

   /**
    * Example: with three records and index 1 occupied, the record is placed at index 3; past the
    * end the list grows to index+1.
    */
   void insertRow(CellRecord record, int index) {
      int count = this.getRowCount();
      if (index >= count) {
         this.rows.setSize(index + 1, true);
         this.rows.set(index, record);
      } else if (this.rowAtRaw(index) == null) {
         this.rows.set(index, record);
      } else {
         this.insertRow(record, count);
      }

   }

   /**
    * Only positions from the old size up get new slots; extraSlot always asks for a larger size.
    */
   void ensureSlots(int count) {
      int current = this.extraSlots.size();
      if (current != count) {
         this.extraSlots.setSize(count, true);

         for(int i = current; i < count; ++i) {
            this.extraSlots.set(i, new CellSlot());
         }
      }

   }

   /**
    * Starts at record 1 because record 0 is the source; setRef clears each target's format until
    * the next sync.
    */
   void propagateUnit() {
      int count = this.getRowCount();
      FormulaRef unitRef = this.currentRow().refAt(2);

      for(int i = 1; i < count; ++i) {
         this.rowAtRaw(i).slotAt(2).setRef(unitRef);
      }

   }

   /**
    * Returns null for a null reference, which textOf turns into null text.
    */
   TextBuffer displayText(FormulaRef ref, boolean alternate) {
      return ref != null ? this.getFormulaEngine().toText(ref, this.getRefContext(), null, 0, 0, this.getStyle(alternate)) : null;
   }

   /**
    * Kind 1 reads as numeric; any other kind, such as the 3 set by updateKind, reads as text.
    */
   String kindName(int row, int slot) {
      return this.rowAtRaw(row).slotAt(slot).kind == 1 ? "numeric" : "text";
   }

   /**
    * Returns a grid only for slots whose format holds a literal array; otherwise null.
    */
   public CellGrid richTextAt(int row, int slot) {
      CellSlot cellSlot = this.rowAtRaw(row).slotAt(slot);
      return cellSlot.format.isArray() ? cellSlot.format.getGrid() : null;
   }

   /**
    * Creates the record when missing; a rejected reference leaves the slot as it was.
    */
   public void setCellText(int row, int slot, String text) {
      try {
         CellRecord record = this.rowOrCreate(row);
         record.slotAt(slot).assign(text, true, true, true, true);
      } catch (RefException e) {
      }

   }

   /**
    * Stores literal text, dropping any reference, without parsing.
    */
   public void setCellTextQuiet(int row, int slot, String text) {
      CellRecord record = this.rowOrCreate(row);
      record.slotAt(slot).setText(text);
   }

   /**
    * Example: with two records, row 4 grows the list to five and places a new record at index 4.
    */
   private CellRecord rowOrCreate(int row) {
      NodeArray records = this.rows;
      CellRecord record = row < records.size() ? (CellRecord)records.get(row) : null;
      if (record == null) {
         record = this.newRow();
         if (row >= records.size()) {
            records.setSize(row + 1, true);
         }

         records.set(row, record);
      }

      return record;
   }

   /**
    * A null grid leaves the sheet unchanged.
    */
   public void setRichText(int row, int slot, CellGrid grid) throws CellException {
      if (grid != null) {
         CellRecord record = this.rowOrCreate(row);
         record.setRef(slot, this.getFormulaEngine().refForGrid(grid));
      }
   }

   /**
    * True only when the slot's reference spans more than one row and more than one column.
    */
   public boolean spansBlock(int row, int slot) {
      CellRange range = new CellRange();
      FormulaRef ref = this.rowAtRaw(row).slotAt(slot).ref;
      if (ref != null) {
         ref.getBounds(range);
      }

      return range.getHeight() > 1 && range.getWidth() > 1;
   }

   /**
    * When record 0 has no category reference, copies one from the highest-indexed record that has
    * one, searching down to record 1; example: with four records where records 1 and 3 have one,
    * record 3's is used.
    */
   public void fillCurrentFromRows() {
      int count = this.getRowCount();
      if (count != 0) {
         CellSlot current = this.currentSlot();
         if (!current.hasRef()) {
            int i = count - 1;

            while(true) {
               if (i <= 0) {
                  break;
               }

               CellSlot candidate = this.rowAtRaw(i).slotAt(2);
               if (candidate.hasRef()) {
                  current.copy(candidate, new CopyContext());
                  break;
               }

               --i;
            }

         }
      }
   }

   /**
    * Slot 0 holds the series name, slot 1 the values, slot 2 the categories, and slot 3 is the
    * slot read and written by the note methods.
    */
   class CellRecord extends Composite {
      private NodeArray slots = new NodeArray(CellSlot.class);

      @Override
      public Copyable newInstance(EvalContext context) {
         // The new record is created through the copied worksheet so its slots resolve against the
         // copy.
         Worksheet target = (Worksheet)Worksheet.this.getCopy(context);
         return target.new CellRecord();
      }

      /**
       * Copies slot by slot up to this record's own slot count; both records have five slots from
       * the constructor.
       */
      @Override
      public void copy(CellSink source, EvalContext context) {
         CellRecord other = (CellRecord)source;

         for(int i = 0; i < this.slotCount(); ++i) {
            CellSlot slot = this.slotAt(i);
            slot.copy(other.slotAt(i), context);
         }

      }

      CellSlot slotAt(int index) {
         return (CellSlot)this.slots.get(index);
      }

      int slotCount() {
         return this.slots.size();
      }

      FormulaRef refAt(int index) {
         return this.slotAt(index).ref;
      }

      CellFormat2 formatAt(int index) {
         return this.slotAt(index).format;
      }

      /**
       * Slot kind 3 means text values were found, so such a slot yields the default value, as does
       * a slot with no reference.
       */
      CellValue valueAt(int point, int slotIndex) {
         CellSlot slot = this.slotAt(slotIndex);
         return slot.ref != null && slot.kind != 3 ? slot.cellAt(point) : Worksheet.this.defaultValue(point);
      }

      /**
       * Reads the first name value with multi-level mode off regardless of the sheet's setting.
       */
      CellValue firstValue() {
         return this.slotAt(0).cellAtMode(0, false);
      }

      int typeAt(int index) {
         return this.slotAt(index).rowCount();
      }

      boolean isFree() {
         return !Worksheet.this.options.multiLevel || this.slotAt(1).hasFlag(0);
      }

      /**
       * Default name text as given by the chart for this series index.
       */
      TextBuffer labelAt(int index) {
         return new TextBuffer(Worksheet.this.getChart().seriesName(index));
      }

      String textOfSlot(int index, boolean alternate) {
         String text = this.slotAt(0).textOf(alternate);
         if (text == null && !this.matchesDefault(index)) {
            return this.defaultText();
         }

         return text;
      }

      String defaultText() {
         return this.slotAt(0).defaultText();
      }

      /**
       * Compares the literal name with the chart's default name for the index; used to decide
       * whether names need rebuilding or preserving.
       */
      boolean matchesDefault(int index) {
         return this.defaultText().equals(this.labelAt(index).toString());
      }

      /**
       * Only when initializing: a slot 0 without a reference or text gets the default series name, and slot 2's kind is
       * recomputed.
       */
      void refresh(boolean initialize, int index) {
         for(short i = 0; i < this.slotCount(); ++i) {
            CellSlot slot = this.slotAt(i);
            // Every slot is re-synced whether or not initialize is set.
            slot.syncFormat();
            if (initialize) {
               if (i == 0) {
                  CellFormat2 format = slot.format;
                  if (format.isCleared()) {
                     format.setText(this.labelAt(index));
                  }
               } else if (i == 2) {
                  slot.updateKind();
               }
            }
         }

      }

      /**
       * Replaces the reference and clears the slot's format until the next sync.
       */
      void setRef(int index, FormulaRef ref) {
         this.slotAt(index).setRef(ref);
      }

      void setText(String text) {
         this.slotAt(0).setText(text);
      }

      /**
       * Five slots, each bound to this worksheet.
       */
      CellRecord() {
         this.slots.setSize(5, true);

         for(int i = 0; i < 5; ++i) {
            this.slots.set(i, Worksheet.this.new CellSlot());
         }

      }
   }

   /**
    * Pairs a reference with a cached format resolved from it; kind is 1 for numeric values and 3
    * once text values are found.
    */
   class CellSlot extends Composite implements RefHolder {
      CellFormat2 format = Worksheet.this.getFormulaEngine().createFormat();
      FormulaRef ref;
      short kind;

      @Override
      public Copyable newInstance(EvalContext context) {
         Worksheet target = (Worksheet)Worksheet.this.getCopy(context);
         return target.new CellSlot();
      }

      @Override
      public void copy(CellSink source, EvalContext context) {
         CellSlot other = (CellSlot)source;
         // Requires the context to be a CopyContext; the format is copied from the source rather
         // than re-resolved.
         this.ref = other.hasRef() ? other.ref.copy((CopyContext)context) : null;
         this.format.copyFrom(other.format);
      }

      /**
       * Example: with a point limit of 100 and 250 values only the first 100 are scanned; any text
       * value sets kind 3 and stops the scan.
       */
      void updateKind() {
         this.kind = 1;
         if (this.hasRef()) {
            int limit = Math.min(Worksheet.this.getChart().getMaxPoints(), this.rowCount());

            for(int i = 0; i < limit; ++i) {
               CellValue value = this.cellAt(i);
               if (value != null && value.isText()) {
                  this.kind = 3;
                  return;
               }
            }
         }

      }

      /**
       * Uses the sheet's current multi-level setting.
       */
      CellValue cellAt(int index) {
         return this.cellAtMode(index, Worksheet.this.options.multiLevel);
      }

      CellValue cellAtMode(int index, boolean multiLevel) {
         return this.format.valueAt(index, multiLevel, false);
      }

      int rowCount() {
         return this.format.valueCount(Worksheet.this.options.multiLevel, false);
      }

      /**
       * Null when the slot holds no reference, even if it has literal text.
       */
      String textOf(boolean alternate) {
         TextBuffer text = Worksheet.this.displayText(this.ref, alternate);
         return text != null ? text.toString() : null;
      }

      String textOrDefault(boolean alternate) {
         String text = this.textOf(alternate);
         if (text == null) {
            text = this.defaultText();
         }

         return text;
      }

      /**
       * Returns whatever text the format writes, which is the literal text set through setText.
       */
      String defaultText() {
         TextBuffer text = new TextBuffer();
         this.format.writeText(text);
         return text.toString();
      }

      boolean hasFlag(int flag) {
         return this.format.isFlagSet(flag);
      }

      boolean hasRef() {
         return this.ref != null;
      }

      /**
       * With a ref, the format is rebuilt from the resolved reference; without one, it keeps its
       * literal text (a series name read from c:v).
       */
      void syncFormat() {
         if (this.hasRef()) {
            this.format.copyFrom(Worksheet.this.formatOf(this.ref));
         }

      }

      /**
       * Clears the format so stale values are not read before syncFormat rebuilds it.
       */
      void setRef(FormulaRef newRef) {
         this.ref = newRef;
         this.format.clear();
      }

      /**
       * Cell references are always accepted, areas and unions only within the flags, and arrays
       * only when non-empty; any reference to an invalid cell is rejected. A rejection throws
       * before setRef, so the slot keeps its old value, while empty input with allowEmpty clears
       * it.
       */
      void assign(String text, boolean alternate, boolean allowUnion, boolean allowMultiple, boolean allowEmpty) throws RefException {
         FormulaRef parsed = Worksheet.this.parseRef(text, alternate);
         if (parsed == null) {
            if (!allowEmpty) {
               throw new RefException(RefException.MISSING);
            }
         } else {
            CellFormat2 parsedFormat = Worksheet.this.formatOf(parsed);
            boolean accepted;
            Cell cell = parsedFormat.getCell();
            if (cell != null && cell.isInvalid()) {
               accepted = false;
            } else if (parsedFormat.isCellRef()) {
               accepted = true;
            } else if (parsedFormat.isAreaRef()) {
               if (allowMultiple || !parsedFormat.isMultiple(Worksheet.this.options.multiLevel)) {
                  accepted = true;
               } else {
                  accepted = false;
               }
            } else if (parsedFormat.isUnion()) {
               if (allowUnion && (allowMultiple || !parsedFormat.isMultiple(Worksheet.this.options.multiLevel))) {
                  accepted = true;
               } else {
                  accepted = false;
               }
            } else if (parsedFormat.isArray()) {
               accepted = parsedFormat.getArray().getRowCount() > 0 && parsedFormat.getArray().getColCount() > 0;
            } else {
               accepted = false;
            }

            if (!accepted) {
               throw new RefException(RefException.INVALID);
            }
         }

         this.setRef(parsed);
      }

      /**
       * Unions and multi-series ranges are not allowed; any failure clears the reference, and
       * non-empty text is then kept as literal text.
       */
      void setFromText(String text, boolean alternate) throws RefException {
         try {
            this.assign(text, alternate, false, false, true);
         } catch (Exception e) {
            this.setRef((FormulaRef)null);
         }

         if (this.ref == null && text != null && text.length() > 0) {
            this.setText(text);
         }

      }

      /**
       * Drops the reference so the literal text is what textOrDefault falls back to.
       */
      void setText(String text) {
         this.ref = null;
         this.format.setText(text);
      }

      @Override
      public FormulaRef getRef() {
         return this.ref;
      }

      /**
       * Unlike setRef, keeps the current format and returns the previous reference.
       */
      @Override
      public FormulaRef swapRef(FormulaRef newRef) {
         FormulaRef old = this.ref;
         this.ref = newRef;
         return old;
      }

      CellSlot() {
         this.kind = 1;
      }
   }

   /**
    * Writes fixed slots by kind (1 extra, 2 unit, others value) without locking or marking the
    * sheet changed.
    */
   class CellWriter {
      public void write(int kind, int index, String text) throws RefException {
         switch(kind) {
         case 1:
            Worksheet.this.extraSlot(index).assign(text, false, false, false, true);
            break;
         case 2:
            Worksheet.this.unitSlot.assign(text, false, false, false, true);
            break;
         default:
            Worksheet.this.valueSlot.assign(text, false, false, false, true);
         }

      }

      /**
       * When the text is rejected as a reference it is stored as literal text in the same slot.
       */
      public void writeQuietly(int kind, int index, String text) {
         try {
            this.write(kind, index, text);
         } catch (RefException e) {
            switch(kind) {
            case 1:
               Worksheet.this.extraSlot(index).setText(text);
               break;
            case 2:
               Worksheet.this.unitSlot.setText(text);
               break;
            default:
               Worksheet.this.valueSlot.setText(text);
            }
         }

      }
   }
}
