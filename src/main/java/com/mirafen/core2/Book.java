package com.mirafen.core2;

import com.mirafen.CellException;
import com.mirafen.border.Position2;
import com.mirafen.border.Rect;
import com.mirafen.core.CellContext;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FormatException;
import com.mirafen.core.SharedObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The drawing container of a sheet: the root group holding the top-level objects in z-order
 * (index 0 is at the back), the id registry, the change manager and the listeners told of
 * structural changes. sheet.ObjectModel supplies the sheet geometry.
 */
public abstract class Book extends SharedObject
{
   public final WorkbookPool pool;

   /** Every object registered with the book (addToBook), in registration order. */
   public final CellList sheets;

   /** The workbook the sheet of this drawing belongs to (its palette colours new shapes). */
   public com.mirafen.sheet.Workbook book;

   private final IdRegistry idRegistry = new IdRegistry();
   private final Events events = new Events();
   private final RecordBase root;
   private final ReentrantLock lock = new ReentrantLock();
   private final HashMap<Short, Short> styleMap = new HashMap<>();
   private Manager manager;
   private Runnable repainter;
   private int repaintCount;

   protected Book(CellContext context)
   {
      pool = new WorkbookPool(context);
      sheets = new CellList(this);
      manager = new Manager();
      root = new RecordBase(this);
   }

   // ---------------------------------------------------------------- structure

   public RecordBase getRootGroup() { return root; }

   /** The root group under the name the model package uses. */
   public RecordBase getRoot() { return root; }

   public int getShapeCount() { return root.childCount(); }

   public CellModel getShape(int index) { return root.getChild(index); }

   /** Puts a new group into the root at the given z-position (appended when past the end). */
   public void insertGroup(RecordBase group, int index)
   {
      root.addChild(group, Math.min(Math.max(index, 0), root.childCount()));
   }

   /** Registers a top-level object (appended at the front of the z-order) unless already there. */
   public void addObject(CellModel shape)
   {
      if (root.indexOfChild(shape) < 0) root.addChild(shape);
      if (registered(shape) < 0) sheets.add((Object) shape);
   }

   /** Takes a top-level object off the sheet and marks it deleted. */
   public void removeObject(CellModel shape) throws FormatException
   {
      try
      {
         root.remove(shape);
      }
      catch (FormatException e)
      {
         throw e;
      }
      catch (CellException e)
      {
         throw new FormatException();
      }
      shape.setDeleted(true);
      int i = registered(shape);
      if (i >= 0) sheets.remove(i, 1);
   }

   /** An object's membership in the book changed: registers it, or drops it when registered. */
   public void notifyShape(CellModel shape)
   {
      int i = registered(shape);
      if (i >= 0) sheets.remove(i, 1);
      else sheets.add((Object) shape);
   }

   private int registered(CellModel shape)
   {
      for (int i = sheets.size(); i-- > 0;)
         if (sheets.get(i) == shape) return i;
      return -1;
   }

   // ---------------------------------------------------------------- helpers

   public Manager getManager() { return manager; }

   public void setManager(Manager manager) { this.manager = manager; }

   public IdRegistry getIdRegistry() { return idRegistry; }

   public Events getEvents() { return events; }

   public void lock() { lock.lock(); }

   public void unlock() { lock.unlock(); }

   /** The view to repaint after changes, or null. */
   public void setRepainter(Runnable repainter) { this.repainter = repainter; }

   public void repaint()
   {
      repaintCount++;
      if (repainter != null) repainter.run();
   }

   /** How often the book asked for a repaint. */
   public int getRepaintCount() { return repaintCount; }

   /** The structure changed (objects added, moved or removed): listeners are told, the view repaints. */
   public void recalculate()
   {
      events.notifyChanged();
      repaint();
   }

   /** Number formats of objects leaving a group are mapped through the registered style map. */
   public short mapStyle(short style)
   {
      Short mapped = styleMap.get(style);
      return mapped == null ? style : mapped;
   }

   public void setStyleMapping(short from, short to) { styleMap.put(from, to); }

   /** The copy of this book made under the context, or this book when none was made. */
   public Book copyFor(EvalContext copyinfo)
   {
      return (Book) ObjectUtil.shareCopy(this, copyinfo);
   }

   /** Takes over the objects and the id counter of another book. */
   public void copyFrom(Book source, EvalContext copyinfo)
   {
      root.copyFrom(source.root, copyinfo);
      idRegistry.next = Math.max(idRegistry.next, source.idRegistry.next);
   }

   // ---------------------------------------------------------------- sheet geometry

   /** The sheet this drawing belongs to. */
   public abstract Object getOwnerBook();

   /**
    * Turns the cell markers of the anchor plus the EMU offsets read with them (left/top of the
    * from-cell, right/bottom of the to-cell) into the anchor's own offsets.
    */
   public abstract void placeAnchor(Anchor anchor, Rect offsets);

   /** The inverse of placeAnchor: fills the offsets (EMU) of the anchor's cells into the rectangle. */
   public abstract void fillAnchor(Anchor anchor, Rect offsets);

   /** Fills the anchor from a rectangle in sheet pixels. */
   public abstract void anchorFromPixels(Anchor anchor, Rect pixels);

   /** The placement (a sheet.FloatingObject) an object with this content has on the sheet. */
   public abstract Object placementOf(ShapeContent content) throws CellException;

   /** The content (an anchor) that puts an object at the given placement. */
   public abstract ShapeContent contentOf(Object placement) throws CellException;

   /** The anchor's rectangle in sheet pixels. */
   public abstract Rect toPixels(Anchor anchor);

   /** Places anchors from absolute positions (absoluteAnchor parts). */
   public Layout getLayout() { return new Layout(); }

   public class Layout
   {
      /** Fills the anchor from a rectangle in EMU on the sheet (9525 EMU a pixel). */
      public void anchorFromRect(Anchor anchor, com.mirafen.border.Rectangle2 emu)
      {
         anchorFromPixels(anchor, new Rect((int) (emu.left / 9525), (int) (emu.top / 9525),
                                           (int) (emu.right / 9525), (int) (emu.bottom / 9525)));
      }
   }

   /** A new, empty anchor of the sheet's kind. */
   protected abstract Anchor newAnchor();

   /** A new note text object of the sheet's kind. */
   protected abstract com.mirafen.sheet.TextObject newTextObject();

   // ---------------------------------------------------------------- nested types

   /** Hands out object ids: one past the highest id handed out or reserved. */
   public static class IdRegistry
   {
      int next = 1;

      public int nextId() { return next++; }

      /** Reserves the id when it is free (above all ids handed out); otherwise hands out a new one. */
      public int reserve(int id)
      {
         if (id >= next)
         {
            next = id + 1;
            return id;
         }
         return nextId();
      }
   }

   /** Told of structural changes of the book. */
   public interface Listener
   {
      default void pending(CellModel shape) {}
      default void added(CellModel shape) {}
      default void inserted(CellModel shape) {}
      default void removing(CellModel shape) {}
      default void removed(CellModel shape) {}
      default void changed() {}
   }

   public static class Events
   {
      private final List<Listener> listeners = new ArrayList<>();

      public void addListener(Listener l) { listeners.add(l); }
      public void removeListener(Listener l) { listeners.remove(l); }

      public void notifyPending(CellModel s) { for (Listener l : new ArrayList<>(listeners)) l.pending(s); }
      public void notifyAdded(CellModel s) { for (Listener l : new ArrayList<>(listeners)) l.added(s); }
      public void notifyInserted(CellModel s) { for (Listener l : new ArrayList<>(listeners)) l.inserted(s); }
      public void notifyRemoving(CellModel s) { for (Listener l : new ArrayList<>(listeners)) l.removing(s); }
      public void notifyRemoved(CellModel s) { for (Listener l : new ArrayList<>(listeners)) l.removed(s); }
      public void notifyChanged() { for (Listener l : new ArrayList<>(listeners)) l.changed(); }
   }

   /**
    * Keeps the objects' contents consistent while they change: hands out anchors, stores copies of
    * new ones, and creates note text. ObjectModel replaces it to create the sheet's text objects.
    */
   public class Manager
   {
      private final List<CellModel> pending = new ArrayList<>();

      public Anchor getAnchor(ShapeContent content)
      {
         return (content instanceof Anchor) ? (Anchor) content : null;
      }

      /** The content to store for a new anchor: a copy, so the caller may reuse its anchor. */
      public ShapeContent setAnchor(ShapeContent current, Anchor anchor)
      {
         return anchor == null ? null : (ShapeContent) anchor.clone(pool.getCopyInfo());
      }

      /** The object is about to change: it is kept as pending until flushPending. */
      public void beginChange(CellModel shape)
      {
         if (!pending.contains(shape)) pending.add(shape);
      }

      public List<CellModel> getPending() { return pending; }

      /** Ends the pending changes: each changed object refreshes its listeners once. */
      public void flushPending()
      {
         CellModel[] shapes = pending.toArray(new CellModel[0]);
         pending.clear();
         for (CellModel s : shapes) s.updateListeners();
      }

      /**
       * An object placed by explicit bounds gets an anchor made from them when its content is
       * read, so readers always see a content.
       */
      public void prepareContent(CellModel shape)
      {
         if (shape.getContent() == null && shape.getAttrs().hasBounds())
         {
            Anchor anchor = newAnchor();
            anchorFromPixels(anchor, shape.getAttrBounds());
            shape.putContent(anchor);
         }
      }

      public void contentChanged(CellModel shape)
      {
         pending.remove(shape);
         events.notifyChanged();
      }

      /**
       * @throws CellException when the object is deleted or belongs to another book
       */
      public void validate(CellModel shape, short mode) throws CellException
      {
         if (shape.isDeleted()) throw new CellException("Object " + shape.getIntValue() + " is deleted");
         if (shape.workbook != Book.this) throw new CellException("Object belongs to another drawing");
      }

      public com.mirafen.sheet.TextObject createTextObject()
      {
         return newTextObject();
      }

      public void addRegion(ShapeContent content, Position2 region)
      {
         regions(content).add(region);
      }

      public void removeRegion(ShapeContent content, Position2 region)
      {
         regions(content).remove(region);
      }

      private final HashMap<ShapeContent, List<Position2>> regionMap = new HashMap<>();

      /** The cells an object's content covers, as registered with addRegion. */
      public List<Position2> regions(ShapeContent content)
      {
         return regionMap.computeIfAbsent(content, k -> new ArrayList<>());
      }
   }
}
