/*
 * Holds a selection plus two optional coloured markers and turns them into a record writer. One
 * marker is written under the TYPE key when the record is marked, the other under the STATE key
 * when it is hidden. createWriter clears the base writer, locks the workbook and, only when the
 * record is enabled, fills in each marker's index and palette colour. applyTo either writes
 * through that writer or, when the record is not visible, adds each range of the target to the
 * owning sheet. Copying builds a blank record for a duplicated sheet and then copies every field,
 * cloning the selection.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.border.Palette;
import com.mirafen.core.Copyable;
import com.mirafen.core.CellSink;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.sheet.FieldKey;
import com.mirafen.sheet.RecordBase;
import com.mirafen.sheet.RecordFields;
import com.mirafen.sheet.RecordWriter;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.Spreadsheet;
import com.mirafen.sheet.Workbook;

/**
 * Запись листа с выделением и параметрами палитры.
 */
public class FormatRecord extends RecordBase implements Selection.Attachment {
   
   /**
    * Returns range selection.
    */
   protected Selection getSelection() {
      return this.selection;
   }

   /**
    * Sets range selection.
    */
   protected void setSelection(Selection selection) throws SharedArrayElement {
      this.selection = selection;
   }

   protected boolean isVisible() {
      return this.visible;
   }

   protected void setVisible(boolean visible) {
      this.visible = visible;
   }

   protected void setMarked(boolean marked) {
      this.marked = marked;
   }

   public boolean isMarked() {
      return this.marked;
   }

   protected void setTypeIndex(byte typeIndex) {
      this.typeIndex = typeIndex;
   }

   protected byte getTypeIndex() {
      return this.typeIndex;
   }

   protected void setTypeColor(byte typeColor) {
      this.typeColor = typeColor;
   }

   protected byte getTypeColor() {
      return this.typeColor;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   protected void setStateIndex(byte stateIndex) {
      this.stateIndex = stateIndex;
   }

   protected byte getStateIndex() {
      return this.stateIndex;
   }

   protected void setStateColor(byte stateColor) {
      this.stateColor = stateColor;
   }

   protected byte getStateColor() {
      return this.stateColor;
   }

   /**
    * Each marker is a pair of bytes: an index written as a short, and a palette colour number that
    * is looked up when the writer is built.
    */
   private Selection selection;
   private boolean visible;
   private boolean marked;
   private byte typeIndex;
   private byte typeColor;
   private boolean hidden;
   private byte stateIndex;
   private byte stateColor;
   private final SheetRecord sheet;

   /**
    * Создает новый экземпляр.
    */
   public FormatRecord(SheetRecord sheet) {
      super(sheet.getOwner());
      this.sheet = sheet;
      // New records are visible, so applyTo writes them until setVisible(false) is called.
      this.visible = true;
   }

   /**
    * Специальный метод для организации копирования ячеек.
    */
   @Override
   public Copyable newInstance(EvalContext ctx) {
      // The copy gets a duplicate of the owning sheet and default field values; copy fills in the
      // rest.
      return new FormatRecord((SheetRecord)this.sheet.duplicate(ctx));
   }

   /**
    * Копирование состояния из другого экземпляра.
    */
   @Override
   public void copy(CellSink src, EvalContext ctx) {
      FormatRecord other = (FormatRecord)src;
      // The selection is cloned rather than shared, so the source must have one; all the other
      // fields are plain values.
      this.selection = (Selection)other.selection.clone(ctx);
      this.visible = other.visible;
      this.marked = other.marked;
      this.typeIndex = other.typeIndex;
      this.typeColor = other.typeColor;
      this.hidden = other.hidden;
      this.stateIndex = other.stateIndex;
      this.stateColor = other.stateColor;
      super.copy(src, ctx);
   }

   /**
    * Сбрасывает связанный критерий, если он есть.
    */
   protected void flush() {
      // Nothing happens when no criteria is attached or the attached one is null.
      if (this.hasCriteria()) {
         Criteria criteria = this.getCriteria();
         if (criteria != null) {
            criteria.clear();
         }
      }
   }

   protected void applyTo(Spreadsheet sheet) throws CellException {
      if (this.isVisible()) {
         this.createWriter().applyTo(sheet);
      } else {
         int count = sheet.getCount();
         // A hidden record writes nothing; instead it passes every range of the target, by index
         // from 0 to count-1, to the owning sheet.
         for (int i = 0; i < count; i++) {
            RangeBase range = sheet.getRange(i);
            this.sheet.addRange(range);
         }
      }

   }

   /**
    * Формирует запись.
    */
   @Override
   public RecordWriter createWriter() {
      Workbook book = this.getWorkbook();
      RecordWriter writer = super.createWriter();
      
      // The writer is cleared first; when the record is not enabled, nothing is added after that.
      writer.clear();
      // The book stays locked while palette colours are read. It is unlocked in finally on every
      // path, including when an error is passed on.
      book.lock();
      try {
         if (this.isEnabled()) {
            RecordFields fields = writer.getFields();
            Palette pal = book.getPalette();
            if (this.isMarked()) {
               // The byte is widened with its sign, so a byte of -1 becomes the short -1.
               fields.setIndex(FieldKey.TYPE, (short)this.getTypeIndex());
               fields.setColor(FieldKey.TYPE, pal.getColor(this.getTypeColor()));
            }

            if (this.isHidden()) {
               fields.setIndex(FieldKey.STATE, (short)this.getStateIndex());
               fields.setColor(FieldKey.STATE, pal.getColor(this.getStateColor()));
            }
         }
      } finally {
         book.unlock();
      }

      return writer;
   }
}
