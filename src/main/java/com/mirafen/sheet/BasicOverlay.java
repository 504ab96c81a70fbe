/*
 * Keeps a rectangular cell range registered as an item in its target cell's overlayTree and keeps
 * that entry in step with every change to the bounds. Each mutator follows one pattern: clear
 * suspended, detach if attached, change the edges, reattach if it had been attached, then set
 * suspended again. The attached flag is changed only by the tree's onAttach and onDetach
 * callbacks, or by copy. setBounds and refresh form a two-step update that swaps the overlay for
 * sub-ranges and then reattaches their parents. Capability queries read single bits of mask.
 */
package com.mirafen.sheet;

import com.mirafen.core.CopyUtil;
import com.mirafen.border.RTree;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;

public class BasicOverlay extends CellRange implements Overlay
{
   private final Cell target;
   private final Options flags;
   private final int mask;
   private transient boolean suspended;
   /**
    * Reentrancy guard for detach: a detach that arrives while removeFromCell runs returns at once.
    */
   private transient boolean busy;
   /**
    * Head of the chain that getNext and setNext read and write, and that release cuts.
    */
   private transient Overlay parentOverlay;
   /**
    * Sub-ranges found by setBounds; refresh reads them and then drops them.
    */
   private transient CellRangeArray children;
   /**
    * True after a releasing detach or after setBounds; it makes later detach calls no-ops until
    * attach clears it.
    */
   private transient boolean detached;
   /**
    * Mirrors membership in target.overlayTree.
    */
   private boolean attached;

   protected BasicOverlay(BasicOverlay src, EvalContext copyinfo)
   {
      super(src, copyinfo);

      // The target is mapped through the copy context instead of being shared; flags and mask are
      // taken as they are, and the transient state starts at its defaults.
      target = (Cell) CopyUtil.copyOf((Owner) src.target, copyinfo);
      flags = src.flags;
      mask = src.mask;
   }

   public BasicOverlay(Cell c, int left, int top, int right, int bottom,
                       Options flags, int mask)
   {
      super(left, top, right, bottom);
      target = c;
      this.flags = flags;
      this.mask = mask;
      suspended = true;
      attached = false;
      busy = false;
   }

   public void copy(CellSink source, EvalContext copyinfo)
   {
      super.copy(source, copyinfo);
      BasicOverlay src = (BasicOverlay) source;

      // Attachment state carries over only for shared copies; a sealed shared copy that is
      // attached also has detached cleared, so its detach calls take effect.
      if (copyinfo.isShared())
      {
         attached = src.attached;

         if (copyinfo.isSealed() && attached)
         {
            detached = false;
         }
      }
   }

   protected Cell getTarget()
   {
      return target;
   }

   public Tag tag()
   {
      return flags;
   }

   public Options flags()
   {
      return flags;
   }

   public void assignRange(CellRange range)
   {
      suspended = false;
      boolean wasAttached = attached;
      // Taking the entry out before the edges change and inserting it afterwards keeps the tree
      // entry under the current bounds. skipRelease true means this detach leaves detached false
      // and the reattach runs afterAttach.
      if (attached)
      {
         detach(target, true);
      }
      super.assign(range);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void assign(CellRange range)
   {
      assignRange(range);
   }

   public Copyable newInstance(EvalContext copyinfo)
   {
      return new BasicOverlay(this, copyinfo);
   }

   public Overlay copyOverlay(EvalContext copyinfo)
   {
      return (Overlay) clone(copyinfo);
   }

   public Overlay copyOverlayAt(EvalContext copyinfo, int dx, int dy)
   {
      // The clone is shifted after it is made, so this overlay keeps its own position.
      Overlay copy = (Overlay) clone(copyinfo);
      copy.moveBy(dx, dy);
      return copy;
   }

   public OverlayOwner getOwner()
   {
      return null;
   }

   public Overlay attachTo(RecordBase host, boolean skipRelease)
   {
      // Not supported here: with assertions enabled the call throws AssertionError, and otherwise
      // it returns null.
      assert false;
      return null;
   }

   protected void afterAttach()
   {
   }

   protected void afterDetach()
   {
   }

   protected CellRangeArray findSubRanges(int x1, int y1, int x2, int y2)
   {
      return null;
   }

   protected Overlay findParent()
   {
      return null;
   }

   public boolean isAttached()
   {
      return attached;
   }

   public boolean isDetached()
   {
      return detached;
   }

   public void onAttach(RTree target)
   {
      super.onAttach(target);

      // Only the target's overlayTree counts; inserting into any other tree, such as
      // AbstractOverlay's drawableTree, leaves attached unchanged.
      if (target == this.target.overlayTree)
      {
         attached = true;
      }
   }

   public void onDetach(RTree target)
   {
      super.onDetach(target);

      if (target == this.target.overlayTree)
      {
         attached = false;
      }
   }

   public void moveBy(int dx, int dy)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      super.move(dx, dy);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void resizeBy(int dx, int dy)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      // Only the right and bottom edges move: right 5 with dx 2 becomes 7, while left and top stay
      // where they are.
      storeRight(getRight() + dx);
      storeBottom(getBottom() + dy);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void setLeft(int v)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      storeLeft(v);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void setTop(int v)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      storeTop(v);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void setRight(int v)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      storeRight(v);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void setBottom(int v)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      storeBottom(v);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void setEdges(int leftCol, int topRow, int rightCol, int bottomRow)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      super.setEdges(leftCol, topRow, rightCol, bottomRow);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   public void setCorner(int column, int row)
   {
      setEdges(column, row, column, row);
   }

   public void unionWith(RangeBase r)
   {
      suspended = false;
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }

      super.unionWith(r);

      if (wasAttached)
      {
         attach(target, true);
      }

      suspended = true;
   }

   /**
    * Unlike the other mutators, this leaves the overlay out of the tree. It detaches if attached,
    * marks itself detached and puts the sub-ranges in its place. The children are attached last to
    * first, and only when this overlay was attached before and findSubRanges found some; the base
    * findSubRanges finds none.
    */
   public final void setBounds(int left, int top, int right, int bottom)
   {
      boolean wasAttached = attached;
      if (attached)
      {
         detach(target, true);
      }
      detached = true;
      children = findSubRanges(left, top, right, bottom);

      if (wasAttached && children != null)
      {
         int count = children.size();

         while (count-- > 0)
         {
            ((Overlay) children.rangeAt(count)).attach(target, true);
         }
      }
   }

   /**
    * Reads children from a prior setBounds without a null check and sets it to null at the end.
    * Attached children are taken out of the tree and the distinct parents of children not marked
    * detached are gathered. If any child was taken out, each parent that is not yet attached is
    * then attached.
    */
   public void refresh()
   {
      boolean wasDetached = false;
      int count = children.size();

      while (count-- > 0)
      {
         BasicOverlay child = (BasicOverlay) children.rangeAt(count);

         if (child.attached)
         {
            // skipRelease true leaves the child's detached flag false, so the next loop still asks
            // this child for its parent.
            child.detach(target, true);
            wasDetached = true;
         }
      }

      CellRangeArray parents = new CellRangeArray();
      int i = children.size();

      while (i-- > 0)
      {
         BasicOverlay child = (BasicOverlay) children.rangeAt(i);

         if (child.detached)
         {
            continue;
         }

         Overlay parent = child.findParent();

         if (parent != null && parents.indexOf(parent) == -1)
         {
            parents.add(parent);
         }
      }

      if (wasDetached)
      {
         int i1 = parents.size();

         while (i1-- > 0)
         {
            BasicOverlay parent = (BasicOverlay) parents.rangeAt(i1);
            if (!parent.attached)
            {
               parent.attach(target, true);
            }
         }
      }

      children = null;
   }

   public boolean handlesKey(boolean isArrow, boolean isNav, int code, int modifiers)
   {
      return false;
   }

   public void handleKey(boolean b, boolean b2, int code, int modifiers)
   {
   }

   /**
    * Each capability query is true while its mask bit is clear: mask 0x6 allows showing, selecting
    * and editing but not moving or resizing. isFrozen works the other way and is true when bit
    * 0x100 is set.
    */
   public boolean isVisible()
   {
      return (mask & 0x1) == 0;
   }

   public boolean canMove(boolean b)
   {
      return (mask & 0x2) == 0;
   }

   public boolean canResize(boolean b)
   {
      return (mask & 0x4) == 0;
   }

   public boolean canSelect(boolean b)
   {
      return (mask & 0x8) == 0;
   }

   public boolean canEdit(boolean b)
   {
      return (mask & 0x10) == 0;
   }

   public boolean canPrint(boolean b)
   {
      return (mask & 0x20) == 0;
   }

   public boolean canRotate(short angle)
   {
      return (mask & 0x40) == 0;
   }

   public boolean isLocked()
   {
      return false;
   }

   public boolean canFlip(short axis)
   {
      return (mask & 0x80) == 0;
   }

   public boolean isFrozen()
   {
      return (mask & 0x100) != 0;
   }

   public boolean isAttachedTo(RecordBase host)
   {
      return false;
   }

   public boolean isEmpty8()
   {
      return false;
   }

   public void onEdit(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onMove(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onResize(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onDelete(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onRotate(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onFlip(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onFormat(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onStyle(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   public void onUndo(Edit ev) throws com.mirafen.core.RecordTypes
   {
   }

   /**
    * Walks the chain from parentOverlay and clears each link before moving on. For this → A → B,
    * the links of A and B are cleared, and then this one.
    */
   public final void release()
   {
      Overlay overlay = parentOverlay;

      while (overlay != null)
      {
         Overlay next = overlay.getNext();
         overlay.setNext(null);
         overlay = next;
      }

      parentOverlay = null;
   }

   public void setNext(Overlay next)
   {
      parentOverlay = next;
   }

   public Overlay getNext()
   {
      return parentOverlay;
   }

   /**
    * Clears detached before adding, so an overlay removed by a releasing detach or by setBounds
    * can be registered again; afterAttach runs only when skipRelease is true.
    */
   public void attach(Cell owner, boolean skipRelease)
   {
      detached = false;
      addToCell(owner);

      if (skipRelease)
      {
         afterAttach();
      }
   }

   /**
    * With skipRelease false the removal is final: afterDetach runs and detached is set, so later
    * detach calls return at once until the next attach. With true, as the bounds mutators pass,
    * only the tree entry is removed.
    */
   public void detach(Cell owner, boolean skipRelease)
   {
      if (isDetached() || busy)
      {
         return;
      }

      busy = true;

      if (!skipRelease)
      {
         afterDetach();
         detached = true;
      }

      removeFromCell(owner);
      busy = false;
   }

   public void addToCell(Cell owner)
   {
      owner.overlayTree.insert((RTree.Item) this);
   }

   public void removeFromCell(Cell owner)
   {
      // Removes the entry from target's overlayTree, the tree whose removal onDetach watches in
      // order to clear attached.
      target.overlayTree.remove(this);
   }
}
