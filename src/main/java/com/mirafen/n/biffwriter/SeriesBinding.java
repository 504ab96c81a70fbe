/*
 * Base for bindings that pair a series source with a list of bands and render the source as
 * formula text. render returns null when there is no source; otherwise it returns the formatter's
 * text, prefixed with '=' for the first part. SimpleBinding applies its bands to a worksheet.
 * CalcBinding adds a cell whose area it pushes to every band and which breaks ties when comparing.
 * BindingArray is a typed array of bindings whose sources can all be invalidated together.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CopyUtil;
import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.Owner;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NodeArray;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.ReferenceObject;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.SeriesSource;
import com.mirafen.sheet.Workbook;

/**
 * Общий базовый класс для SimpleBinding & CalcBinding.
 */
public abstract class SeriesBinding extends ReferenceObject {
   
   /**
    * Создает новый экземпляр.
    */
   protected SeriesBinding(SeriesSource source, Band.List bands) {
      this.source = source;
      this.bands = bands;
   }

   /**
    * The copy constructor leaves source and bands unset; copyBase is where they are copied from
    * another binding.
    */
   protected SeriesBinding(SeriesBinding other, EvalContext ctx) {
      super(other, ctx);
   }

   /**
    * Специальный метод для копирования данных ячеек данных.
    */
   @Override
   public void copyBase(CellSink src, EvalContext ctx) {
      SeriesBinding other = (SeriesBinding)src;
      super.copyBase(src, ctx);
      // The source is copied with the context cast to CopyContext, so a non-null source needs that
      // kind of context; the bands are copied through CopyUtil.
      this.source = other.source != null ? other.source.copyFor((CopyContext)ctx) : null;
      this.bands = (Band.List)CopyUtil.copyOf((Owner)other.bands, ctx);
   }

   public SeriesSource getSource() {
      return this.source;
   }

   public int bandCount() {
      return this.bands.size();
   }

   public Band bandAt(int index) {
      return this.bands.get(index);
   }

   protected Band.List getBands() {
      return this.bands;
   }

   protected Band.List bands;
   private SeriesSource source;

   TextBuffer render(RenderContext ctx, NumberFormatSpec spec, boolean first) {
      TextBuffer text;
      if (this.source != null) {
         if (first) {
            text = new TextBuffer('=');
         } else {
            text = new TextBuffer();
         }
      } else {
         text = null;
      }

      if (text != null) {
         Workbook book = ctx.getWorkbook();
         // The binding is set on the context before formatting, so the formatter can reach it
         // through ctx.
         ctx.setBinding(this);
         text.append(book.formulas.getFormatter().format(this.source, book, ctx, spec));
      }

      return text;
   }

   protected static class SimpleBinding extends SeriesBinding
         implements Selection.Attachment {
      
      /**
       * Создает новый экземпляр.
       */
      protected SimpleBinding(SeriesSource source, Band.List bands) {
         super(source, bands);
      }

      /**
       * Специальный метод для копирования данных ячеек данных.
       */
      protected SimpleBinding(SimpleBinding other, EvalContext ctx) {
         super(other, ctx);
      }

      @Override
      public Copyable createCopy(EvalContext ctx) {
         return new SimpleBinding(this, ctx);
      }

      @Override
      public void copyBase(CellSink src, EvalContext ctx) {
         super.copyBase(src, ctx);
      }

      protected void applyTo(Worksheet worksheet) {
         int index = this.bandCount();

         // Bands are applied from last to first: with three bands the order is 2, 1, 0.
         while (index-- > 0) {
            this.bands.get(index).applyTo(worksheet);
         }

      }
   }

   public static class BindingArray extends NodeArray {
      private SeriesBinding[] items;

      @Override
      public Copyable newInstance(EvalContext ctx) {
         return new BindingArray();
      }

      @Override
      protected void setItems(Object[] objs) {
         super.setItems(objs);
         // The typed view is kept beside the base storage, so the array passed in must really be a
         // SeriesBinding[].
         this.items = (SeriesBinding[])objs;
      }

      public SeriesBinding get(int index) {
         return this.items[index];
      }

      protected void invalidateSources() {
         for (int i = 0; i < this.size(); ++i) {
            // Every binding in the array must have a source here, since each source is invalidated
            // without a null check.
            this.get(i).source.invalidate();
         }

      }

      public BindingArray() {
         super(SeriesBinding.class);
      }
   }

   protected static class CalcBinding extends SeriesBinding {
      
      /**
       * Создает новый экземпляр.
       */
      protected CalcBinding(FormulaCell cell, SeriesSource src, Band.List list) {
         super(src, list);
         // The cell is set after the base constructor has stored the source and bands.
         this.setCell(cell);
      }

      protected CalcBinding(CalcBinding other, EvalContext ctx) {
         super(other, ctx);
      }

      @Override
      public Copyable createCopy(EvalContext ctx) {
         return new CalcBinding(this, ctx);
      }

      @Override
      public void copyBase(CellSink src, EvalContext ctx) {
         CalcBinding other = (CalcBinding)src;
         super.copyBase(src, ctx);
         // The cell is copied through CopyUtil rather than shared with the source binding.
         this.cell = (Cell)CopyUtil.copyOf((Owner)other.cell, ctx);
      }

      @Override
      public int compare(CellSink src, EvalContext ctx) {
         int result = super.compare(src, ctx);
         // Bindings that are equal in the base comparison are ordered by their cells.
         if (result == 0) {
            CalcBinding other = (CalcBinding)src;
            result = this.cell.compare(other.cell, ctx);
         }

         return result;
      }

      protected Cell getCell() {
         return this.cell;
      }

      protected void setCell(Cell cell) {
         this.cell = cell;
      }

      protected void refreshCells() {
         for (int i = 0; i < this.bandCount(); ++i) {
            // Each band receives the same area from the binding's cell, in index order.
            this.bandAt(i).update(this.cell.getArea());
         }

      }

      private Cell cell;
   }
}
