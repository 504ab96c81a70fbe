/*
 * Base for series that tie a primary cell and an optional secondary cell to values supplied by
 * subclasses through the abstract accessors, with empty hooks that subclasses may override. It
 * also carries an extra cell, left and right cells and a count. Setting the extra cell keeps the
 * primary cell's linked flag in step, and a series with no secondary cell counts as the root.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.CellSink;
import com.mirafen.core.Criteria;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;
import com.mirafen.sheet.Workbook;

/**
 * Базовый класс для серий с основной и дополнительной ячейками.
 */
public abstract class RangeSeries extends ReferenceObject {
   
   /**
    * Создает новый экземпляр.
    */
   public RangeSeries(Cell primary, Cell secondary) {
      this.primary = primary;
      this.secondary = secondary;
      // The constructor sets only the two main cells; extra, left and right start as null and
      // count as 0.
      this.left = null;
      this.right = null;
   }

   protected abstract Value valueAt(int index);
   protected abstract Value lowAt(int index);
   protected abstract int countA();
   protected abstract Value highAt(int index);
   protected abstract Value stepAt(int index);
   protected abstract int countB();
   protected abstract Value valueOf(CellValue value, CellContext context);

   private final Cell primary;
   private final Cell secondary;
   private Cell extra;
   private int count;
   private Cell left;
   private Cell right;

   /**
    * Копирование состояния из другого экземпляра.
    */
   @Override
   public void copyBase(CellSink src, EvalContext ctx) {
      RangeSeries other = (RangeSeries)src;
      super.copyBase(src, ctx);
      // Left, right and extra are duplicated through the context when present and stay null
      // otherwise; the final primary and secondary cells keep the values the constructor gave
      // them.
      this.left = other.left != null ? (Cell)other.left.duplicate(ctx) : null;
      this.right = other.right != null ? (Cell)other.right.duplicate(ctx) : null;
      this.extra = other.extra != null ? (Cell)other.extra.duplicate(ctx) : null;
   }

   /**
    * Empty hooks: subclasses override only the events they need.
    */
   protected void onValue(Value value) {
   }

   protected void onValueAt(Value value, int index) {
   }

   protected void onStep(Value value, int index) {
   }

   protected Criteria getCriteria(Workbook book) {
      // By default every series uses the workbook's default criteria.
      return book.getDefaultCriteria();
   }

   protected abstract void prepare();
   protected abstract void finish();
   protected void onInit() {
   }

   protected void onReset() {
   }

   protected Cell getPrimary() {
      return this.primary;
   }

   protected Cell getSecondary() {
      return this.secondary;
   }

   protected Cell getExtra() {
      return this.extra;
   }

   protected void setExtra(Cell extra) {
      this.extra = extra;
      // The primary cell is marked linked whenever an extra cell is set, and unlinked when the
      // extra cell is cleared with null.
      this.primary.setLinked(extra != null);
   }

   protected int getCount() {
      return this.count;
   }

   protected void setCount(int count) {
      this.count = count;
   }

   protected boolean isRoot() {
      return this.getSecondary() == null;
   }

   protected Cell getLeft() {
      return this.left;
   }

   protected Cell getRight() {
      return this.right;
   }

   protected void setLeft(Cell left) {
      this.left = left;
   }

   protected void setRight(Cell right) {
      this.right = right;
   }
}
