/*
 * Defines the contract for overlays on a sheet: bounds accessors and mutators, capability queries,
 * edit callbacks, a next link for chaining, and attach and detach against a Cell. It also holds
 * the shared Options tag constants and the Edit event record that the on-callbacks receive. It
 * holds OverlayList as well, which batches overlays and pushes new bounds to those that overlap an
 * area. An OverlayList is used in steps: add pending overlays, dispatch, then call
 * refreshNotified.
 */
package com.mirafen.sheet;

import com.mirafen.core.EvalContext;
import com.mirafen.core.RecordTypes;

public interface Overlay extends OverlayHost.ListHolder
{
   /**
    * Each constant is a separate Options instance; apart from identity, they differ only in the
    * boolean they are given.
    */
   Options defaultFlags = new Options(false);
   Options lockedFlags = new Options(false);
   Options fixedFlags = new Options(true);
   Options hiddenFlags = new Options(true);
   Options selectedFlags = new Options(true);
   Options editFlags = new Options(true);
   Options printFlags = new Options(true);
   Options readOnlyFlags = new Options(false);
   Options frozenFlags = new Options(false);
   Options dirtyFlags = new Options(false);
   Options linkedFlags = new Options(false);
   Options transientFlags = new Options(false);
   Options noUndoFlags = new Options(true);
   Options noSaveFlags = new Options(true);
   /** Tag of a data table region (SimpleTableRegion). */
   Options formulaRegion = new Options(false);

   Options flags();

   boolean overlapsBox(int left, int top, int right, int bottom);

   boolean intersects(int left, int top, int right, int bottom);

   boolean handlesKey(boolean isArrow, boolean isNav, int code, int modifiers);

   void handleKey(boolean b, boolean b2, int code, int modifiers);

   Overlay copyOverlay(EvalContext copyinfo);

   Overlay copyOverlayAt(EvalContext copyinfo, int dx, int dy);

   OverlayOwner getOwner();

   Overlay attachTo(RecordBase host, boolean skipRelease);

   int getLeft();

   int getTop();

   int getRight();

   int getBottom();

   void moveBy(int dx, int dy);

   void resizeBy(int dw, int dh);

   void setLeft(int left);

   void setTop(int top);

   void setRight(int right);

   void setBottom(int bottom);

   void setBounds(int left, int top, int right, int bottom);

   void refresh();

   boolean isVisible();

   boolean canMove(boolean b);

   boolean canResize(boolean b);

   boolean canSelect(boolean b);

   boolean canEdit(boolean b);

   boolean canPrint(boolean b);

   boolean canRotate(short angle);

   boolean isLocked();

   boolean canFlip(short axis);

   boolean isFrozen();

   boolean isAttachedTo(RecordBase host);

   boolean isEmpty8();

   void onEdit(Edit ev) throws RecordTypes;

   void onMove(Edit ev) throws RecordTypes;

   void onResize(Edit ev) throws RecordTypes;

   void onDelete(Edit ev) throws RecordTypes;

   void onRotate(Edit ev) throws RecordTypes;

   void onFlip(Edit ev) throws RecordTypes;

   void onStyle(Edit ev) throws RecordTypes;

   void onFormat(Edit ev) throws RecordTypes;

   void onUndo(Edit ev) throws RecordTypes;

   void release();

   Overlay getNext();

   void setNext(Overlay next);

   void attach(Cell owner, boolean skipRelease);

   void detach(Cell owner, boolean skipRelease);

   /**
    * A Tag that carries one fixed boolean, read through isFlag.
    */
   class Options extends Tag
   {
      private final boolean flag;

      public boolean isFlag()
      {
         return flag;
      }

      public Options(boolean flag)
      {
         this.flag = flag;
      }
   }

   class OverlayList
   {
      /**
       * Overlays queued by addPending; every dispatch clears this list, whether or not any overlay
       * matched.
       */
      private final CellRange.CellRangeArray pending = new CellRange.CellRangeArray();
      /**
       * Overlays that received new bounds from a dispatch; refreshNotified refreshes them.
       */
      private final CellRange.CellRangeArray notified = new CellRange.CellRangeArray();

      protected void addPending(Overlay overlay)
      {
         pending.add(overlay);
      }

      /**
       * Each pending overlay that overlaps the box is given exactly these bounds and recorded as
       * notified. The result is true whenever anything was pending, even if nothing overlapped:
       * two pending overlays outside the box still give true.
       */
      protected boolean dispatchBounds(int left, int top, int right, int bottom)
      {
         int count = pending.size();

         for (int i = 0; i < count; i++)
         {
            Overlay overlay = (Overlay) pending.rangeAt(i);

            if (overlay.overlapsBox(left, top, right, bottom))
            {
               overlay.setBounds(left, top, right, bottom);
               notified.add(overlay);
            }
         }

         pending.clear();
         return count > 0;
      }

      /**
       * src takes priority over dst: an overlay that overlaps both and is not equal to src takes
       * src's bounds. An overlay equal to src is checked against dst instead, and one equal to
       * both is skipped.
       */
      protected boolean dispatchPair(RangeBase src, RangeBase dst)
      {
         int count = pending.size();

         for (int i = 0; i < count; i++)
         {
            Overlay overlay = (Overlay) pending.rangeAt(i);

            if (!overlay.equals(src) && overlay.overlapsBox(src.getLeft(), src.getTop(),
               src.getRight(), src.getBottom()))
            {
               overlay.setBounds(src.getLeft(), src.getTop(), src.getRight(), src.getBottom());
               notified.add(overlay);
            }
            else if (!overlay.equals(dst) && overlay.overlapsBox(dst.getLeft(), dst.getTop(),
               dst.getRight(), dst.getBottom()))
            {
               overlay.setBounds(dst.getLeft(), dst.getTop(), dst.getRight(), dst.getBottom());
               notified.add(overlay);
            }
         }

         pending.clear();
         return count > 0;
      }

      /**
       * Counts the notified overlays, not the pending ones.
       */
      protected int pendingCount()
      {
         return notified.size();
      }

      /**
       * Meant to run after a dispatch, because BasicOverlay.refresh reads the sub-ranges that
       * setBounds stored; overlays are refreshed in the order they were notified.
       */
      protected void refreshNotified()
      {
         int count = pendingCount();

         for (int i = 0; i < count; i++)
         {
            ((Overlay) notified.rangeAt(i)).refresh();
         }
      }

      protected OverlayList()
      {
      }
   }

   /**
    * An edit event built only through the static factories; the kinds and bounds have getters,
    * while the other target, its offsets, reversed and moved are only stored.
    */
   final class Edit
   {
      private short kind;
      private short subKind;
      private boolean reversed;
      private boolean moved;
      private Cell target;
      private int left;
      private int top;
      private int right;
      private int bottom;
      private Cell otherTarget;
      private int otherLeft;
      private int otherTop;

      public short getKind()
      {
         return kind;
      }

      public short getSubKind()
      {
         return subKind;
      }

      public int getLeft()
      {
         return left;
      }

      public int getTop()
      {
         return top;
      }

      public int getRight()
      {
         return right;
      }

      public int getBottom()
      {
         return bottom;
      }

      public static Edit ofKind(short kind, Cell c, int left, int top, int right, int bottom)
      {
         // The kind is fixed at 0x2 and the argument goes into subKind.
         Edit ev = new Edit((short) 0x2, c, left, top, right, bottom);
         ev.subKind = kind;
         return ev;
      }

      public static Edit ofKindPair(short kind, Cell c, int left, int top,
         int right, int bottom, Cell other, int otherLeft, int otherTop, boolean reversed)
      {
         // The reversed argument picks the kind, 1 when true and 0 when false, and subKind takes
         // kind. The reversed field is then set false, and moved is set false.
         Edit ev = new Edit(reversed ? (short) 1 : (short) 0, c, left, top, right, bottom);
         ev.subKind = kind;
         ev.otherTarget = other;
         ev.otherLeft = otherLeft;
         ev.otherTop = otherTop;
         ev.moved = false;
         ev.reversed = false;
         return ev;
      }

      public static Edit ofMove(Cell c, int left, int top, int right, int bottom,
         Cell other, int otherLeft, int otherTop, boolean reversed, boolean moved)
      {
         // Kind 1, with reversed and moved stored as given; subKind stays 0.
         Edit ev = new Edit((short) 1, c, left, top, right, bottom);
         ev.otherTarget = other;
         ev.otherLeft = otherLeft;
         ev.otherTop = otherTop;
         ev.reversed = reversed;
         ev.moved = moved;
         return ev;
      }

      /**
       * ofSize, ofRotate and ofFlip differ only in kind: 0x4, 0x5 and 0x6.
       */
      public static Edit ofSize(Cell c, int left, int top, int right, int bottom)
      {
         return new Edit((short) 0x4, c, left, top, right, bottom);
      }

      public static Edit ofRotate(Cell c, int left, int top, int right, int bottom)
      {
         return new Edit((short) 0x5, c, left, top, right, bottom);
      }

      public static Edit ofFlip(Cell c, int left, int top, int right, int bottom)
      {
         return new Edit((short) 0x6, c, left, top, right, bottom);
      }

      public String toString()
      {
         return super.toString();
      }

      private Edit(short kind, Cell c, int left, int top, int right, int bottom)
      {
         this.kind = kind;
         this.target = c;
         this.left = left;
         this.top = top;
         this.right = right;
         this.bottom = bottom;
      }
   }
}
