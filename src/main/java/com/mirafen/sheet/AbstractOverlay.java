/*
 * Extends BasicOverlay into a Drawable whose pointer and bounds callbacks do nothing by default:
 * the void ones return at once and the boolean ones return false, so subclasses override only what
 * they handle. Attach and detach pass through an inProgress guard, so a nested call made during
 * the base work returns early. Registration adds the overlay to the owner's drawableTree as well
 * as to the overlayTree the base class uses.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.border.RTree;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.RecordTypes;
import com.mirafen.core.CellSink;

public abstract class AbstractOverlay extends BasicOverlay implements Drawable
{
   /**
    * Set only while super.attach or super.detach runs; a call arriving in that window clears it
    * and returns without doing any work.
    */
   private boolean inProgress = false;

   public AbstractOverlay(Cell c, int left, int top, int right, int bottom,
                          Options flags, int mask)
   {
      super(c, left, top, right, bottom, flags, mask);
   }

   public void updateBounds(int col1, int row1, int col2, int row2, boolean force)
           throws RecordTypes
   {
   }

   public void beginMove(int mouseflags, int col, int row, int det) throws RecordTypes
   {
   }

   public void endMove(int mouseflags, int col, int row, int det) throws RecordTypes
   {
   }

   public boolean handleInput(int mouseflags, int col, InputBatch batch, boolean allowMacro)
           throws CellException
   {
      return false;
   }

   public boolean handleEvent(int mouseflags, int col, int row, int mask, OverlayEvent flags)
   {
      return false;
   }

   public boolean applyFlag(int mouseflags, int col, int row, int mask, boolean flag)
   {
      return false;
   }

   public boolean handleCode(int mouseflags, int col, int row, int mask, short code)
   {
      return false;
   }

   public void attach(Cell owner, boolean skipRelease)
   {
      if (inProgress)
      {
         inProgress = false;
         return;
      }

      inProgress = true;
      super.attach(owner, skipRelease);
      inProgress = false;
   }

   public void detach(Cell owner, boolean skipRelease)
   {
      if (isDetached() || inProgress)
      {
         inProgress = false;
         return;
      }

      inProgress = true;
      super.detach(owner, skipRelease);
      inProgress = false;
   }

   public void addToCell(Cell owner)
   {
      super.addToCell(owner);
      // BasicOverlay.attach reaches this, so attaching now registers in both trees. The
      // drawableTree insert does not set attached, because BasicOverlay.onAttach reacts only to
      // the target's overlayTree.
      owner.drawableTree.insert((RTree.Item) this);
   }

   public void removeFromCell(Cell owner)
   {
      super.removeFromCell(owner);
      owner.drawableTree.remove(this);
   }

   public Copyable newInstance(EvalContext copyinfo)
   {
      // Copies are built as plain BasicOverlay, so they keep the range, target, flags and mask but
      // are not Drawable.
      return new BasicOverlay(this, copyinfo);
   }

   public void copy(CellSink source, EvalContext copyinfo)
   {
      super.copy(source, copyinfo);
   }
}
