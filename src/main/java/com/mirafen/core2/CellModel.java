package com.mirafen.core2;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.core.CellErrorTypes;
import com.mirafen.core.ContextSlot;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.RecordMarker;
import com.mirafen.core.SharedObject;
import com.mirafen.core.CellSink;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Base class for cell objects.  A CellModel may hold content, an embedded
 * object and a note (text object).
 */
public class CellModel extends PropertyHolder
{
   /**
    * Set on the owner rather than on this object when there is one (see markParentDirty);
    * syncDirtyFlag and refreshFlag read it.
    */
   boolean dirty = false;

   private ListenerNode head = null;

   com.mirafen.border.Rectangle2 state;

   boolean needsRefresh = false;

   /**
    * Id and name of this object.
    */
   private final NamedId value;

   boolean visible;

   /**
    *  Embedded Object (special).
    */
   public com.mirafen.sheet.EmbeddedObject format;

   /**
    *  Text Object (note).
    */
   public com.mirafen.sheet.TextObject note;

   public short cellType;

   public short status = -1;

   private ShapeAttributes attrs = new ShapeAttributes();

   /**
    *  Bounds of this object.
    */
   public com.mirafen.border.Rect bounds = new com.mirafen.border.Rect(0,0,21600,21600);

   private ShapeContent content;

   /**
    * Book that owns this object.
    */
   public final Book workbook;

   /**
    * Parent group of this object; null for a root object.
    */
   private RecordBase parent;

   public boolean active;

   private byte[] rawData;
   private com.mirafen.sheet.CellRecord dataRef;

   public Boolean firstOption;
   public Boolean secondOption;
   public String firstLabel;
   public String secondLabel;
   public String thirdLabel;
   public String fourthLabel;
   public int extraValue;
   public String extraLabel;

   public com.mirafen.opc.Relationships snapshot;

   /** Set when the object was read from DrawingML and is written back from the model. */
   public Boolean locked;
   /** Macro name of the object. */
   public String label;
   /** Cell formula the object's text is linked to. */
   public String formula;
   /** Hidden flag of the DrawingML non-visual properties (written as hidden="1"). */
   public Boolean printable;
   /** Alternative text (descr). */
   public String sourceText;
   /** Hyperlink of the object: target, hover text and kind (0 in-document, 1 URL, 3/4 file). */
   public String tooltip;
   public String text;
   public int revision;

/**
 * Copy constructor. The embedded object and note get their own copies, while workbook, parent and
 * id/name are shared through the copy info. A copy always starts active, whatever the source's
 * flag.
 */
protected CellModel(CellModel source,EvalContext copyinfo)
{
   super(source,copyinfo);
   visible = source.visible;

   workbook = (Book) ObjectUtil.shareCopy((SharedObject) source.workbook, copyinfo);
   format = (com.mirafen.sheet.EmbeddedObject) ObjectUtil.copy((Copyable) source.format,copyinfo);
   note = (com.mirafen.sheet.TextObject) ObjectUtil.copy((Copyable) source.note,copyinfo);
   parent = (RecordBase)ObjectUtil.shareCopy((SharedObject) source.parent,copyinfo);
   value = (NamedId) ObjectUtil.shareCopy((SharedObject) source.value,copyinfo);
   active = true;
}

/**
 * Takes the next id from the book's registry and the root group as parent. It stores a clone of
 * the given content, so later changes to the caller's object do not reach this cell.
 */
protected CellModel(Book book, ShapeContent content, short cellType)
{
   this(book, book.getIdRegistry().nextId(), book.getRootGroup(), cellType, false);
   putContent((ShapeContent) content.clone(null));
}

protected CellModel(Book book, int id, RecordBase parent, short cellType, RecordMarker readContext)
        throws Exception
{
   this(book, id, parent, cellType, false);
}

protected CellModel(Book book, int id, RecordBase parent, short cellType, boolean visible)
{
   this.visible = visible;
   this.workbook = book;
   this.cellType = cellType;
   this.parent = parent;
   value = new NamedId(id);
   active = true;
}

@Override
protected Copyable createCopy(EvalContext copyinfo) { return new CellModel(this,copyinfo); }

// IMPLEMENTATION.

@Override
protected void copyBase(CellSink src, EvalContext copyinfo)
{
   // Embedded object, note and content are copied only when present in the source. Parent is
   // shared rather than copied.
   CellModel srcCell = (CellModel) src;
   format = (com.mirafen.sheet.EmbeddedObject) ObjectUtil.copyOptional(srcCell.format,copyinfo);
   note = (com.mirafen.sheet.TextObject) ObjectUtil.copyOptional(srcCell.note,copyinfo);
   cellType = srcCell.cellType;
   status =  srcCell.status;
   bounds.copyFrom(srcCell.bounds);
   content = (ShapeContent) ObjectUtil.copyOptional(srcCell.content,copyinfo);
   attrs.copy(srcCell.attrs,copyinfo);
	super.copyBase(src, copyinfo);
   parent = (RecordBase)ObjectUtil.shareCopy((SharedObject) srcCell.parent,copyinfo);
   active = srcCell.active;
   // When the source has no snapshot, this object's current snapshot is kept as it is.
   if (srcCell.snapshot!=null)
      snapshot = new com.mirafen.opc.Relationships(srcCell.snapshot);
}
public void copyFrom(CellModel source, EvalContext copyinfo)
{
   copyBase(source, copyinfo);
}

///////////////////////////////////////////////////////////////////////
// Shape type and anchor, read while the book is locked.
///////////////////////////////////////////////////////////////////////
public ShapeType getShapeType()
        throws CellException
{
   lockBook();
   try
   {
      return ObjectUtil.shapeTypeOf(getCellKind());
   }
   finally { unlockBook(); }
}

/**
 * True only when the shape type is DEFAULT. A CellException from the lookup gives false instead of
 * propagating.
 */
public boolean isDisplayOk()
{
   lockBook();
   try
   {
      return getShapeType() == ShapeTypes.DEFAULT;
   }
   catch (CellException e) { return false; }
   finally { unlockBook(); }
}

public Anchor getAnchor()
{
   lockBook();
   Anchor anchor = workbook.getManager().getAnchor(content);
   unlockBook();
   return anchor;
}

public void setAnchor(Anchor anchor)
        throws CellErrorTypes
{
   lockBook();
   try
   {
      assignContent(workbook.getManager().setAnchor(content, anchor));
   }
   finally { unlockBook(); }
}

public void lockBook()
{
   workbook.lock();
}

public void unlockBook()
{
   workbook.unlock();
}

///////////////////////////////////////////////////////////////////////
// dirty and needsRefresh flag methods.
///////////////////////////////////////////////////////////////////////
void markParentDirty()
{
   // The owner, when present, must be a CellModel or the cast throws ClassCastException.
   if (getOwner()==null) dirty = true;
   else ((CellModel)getOwner()).dirty = true;
}

void syncDirtyFlag()
{
   // A dirty object no longer needs a refresh, so needsRefresh is cleared.
   if (dirty)
   {
      dirty = true;
      needsRefresh = false;
   }
}

/**
 * Clears the dirty flag if it is set; otherwise invalidates this object
 * and marks it as needing a refresh.
 */
void refreshFlag()
{
   if (dirty) dirty = false;
   else
   {
      invalidate();
      needsRefresh = true;
   }
}
///////////////////////////////////////////////////////////////////////
/**
 * Adds this object to the parent record.
 */
public void registerWithParent()
        throws CellErrorTypes,CellException
{
   parent.addChild(this);
}
public void addToBook()
        throws CellErrorTypes, CellException
{
   // The manager is told a change begins before the book is notified of the shape.
   workbook.getManager().beginChange(this);
   workbook.notifyShape(this);
}

public void removeFromBook()
        throws CellException
{
   workbook.notifyShape(this);
}

/**
 * Same sequence as fillRange but toggles flag A. Calling it twice restores the flag. Listeners are
 * invalidated before the toggle and refreshed after it.
 */
public void clearRange()
        throws CellErrorTypes
{
   workbook.getManager().beginChange(this);
   invalidate();
   attrs.toggleFlagA();
   updateListeners();
}
public void fillRange()
        throws CellErrorTypes
{
   workbook.getManager().beginChange(this);
   invalidate();
   attrs.toggleFlagB();
   updateListeners();
}

public short getStatus()
{
   return status;
}
///////////////////////////////////////////////////////////////////////////
// Content.
///////////////////////////////////////////////////////////////////////////
/** Holds the reference queue of the listener nodes. */
private static final ContextSlot queueHolder = new RefQueueHolder();

private static class RefQueueHolder extends ContextSlot
{
   @Override
   protected Object create(CellContext cxt)
   {
      return new ReferenceQueue<>();
   }
}

public ShapeContent getContentRef()
{
   return loadContent(true);
}
public ShapeContent loadContent(boolean bRef)
{
   // With bRef true the manager prepares the content before it is returned. With false the field
   // is returned as is, possibly null.
   if (bRef == true) workbook.getManager().prepareContent(this);
   return content;
}
public ShapeContent getContent() { return content; }

public com.mirafen.sheet.EmbeddedObject getFormat() { return format; }

public int getIntValue()
{
   return value.getId();
}
public String getValueText()
{
   // The name is filled lazily from getDefaultText(id - 1). The base text is "", so the name is
   // non-null afterwards.
   if (value.getName() ==null) resetValue();
   return value.getName();
}

/**
 * Asking for the current id does nothing. The registry may hand back a different id than
 * requested. The id changes only when that reserved id differs from the current one.
 */
public void setIntValue(int id)
{
   int current = value.getId();
   if (id == current) return;
   int reserved = workbook.getIdRegistry().reserve(id);
   if (reserved != current) value.setId(reserved);
}

public void setValueText(String text)
{
   value.setName(text);
}

public String getDefaultText(int index)
{
   return "";
}

/**
 * Index is the id minus one; id 1 uses default text 0.
 */
public void resetValue() { value.setName(getDefaultText(getIntValue()-1)); }

protected CellContext getStringPool() { return getWorkbookPool().getCellContext();}
protected WorkbookPool getWorkbookPool() { return workbook.pool; }

public void addRegion(com.mirafen.border.Position2 region)
{
   workbook.getManager().addRegion(content, region);
}
public void removeRegion(com.mirafen.border.Position2 region)
{
   workbook.getManager().removeRegion(content, region);
}

public RecordBase getParent()
{
   return parent;
}

public short getCellKind() { return cellType; }

public void putContent(ShapeContent content) { this.content = content; }

///////////////////////////////////////////////////////////////////////
// Listeners (observers).
///////////////////////////////////////////////////////////////////////
@Override
public void invalidate()
{
   // getListenerHead drains collected listeners first, so only nodes still linked are walked.
   super.invalidate();
   ListenerNode nd = getListenerHead();
   while (nd != null)
   {
      ShapeHandle listener = nd.getListener();
      if (listener != null) listener.invalidateView();
      nd = nd.getNext();
   }
}

public void updateListeners()
{
   ListenerNode nd = getListenerHead();
   while (nd != null)
   {
      ShapeHandle listener = nd.getListener();
      if (listener != null) listener.refresh();
      nd = nd.getNext();
   }

   // The book is repainted once, after all listeners have refreshed.
   workbook.repaint();
}

/**
 * Any Throwable from validation, not just checked exceptions, is reported as false.
 */
public boolean canRecalc()
{
   try
   {
      workbook.getManager().validate(this,(short)0);
      return true;
   }
   catch (Throwable t) { return false; }
}

public boolean isUnlocked()
{
   return !getBoolProperty((short) 119);
}
///////////////////////////////////////////////////////////////////////
// Properties
///////////////////////////////////////////////////////////////////////
public boolean isEmbedded() { return false; }
public boolean isSpecialType() { return cellType == 4; }
public boolean isRoot() { return getParent() == null; }
public boolean isTopLevel()
{
   // A non-root object is assumed to have a non-null parent.
   return isRoot() || parent.isRoot();
}

public boolean hasContent() { return (content != null) || attrs.hasBounds(); }
public boolean hasNote() { return note != null; }
public String getNoteText()
{
   return hasNote() ? note.getText() : null;
}

public void setParent(RecordBase parent) { this.parent = parent; }

public void setNote(String newContent)
{
   // The base class is never embedded, so here this returns without creating a note.
   if (!isEmbedded()) return;
   ensureNote();
   note.setText(newContent);
   updateListeners();
}
public void ensureNote()
{
   if (!hasNote())
   {
      // The note is created only once; property 139 is set to 2 at that moment.
      note = workbook.getManager().createTextObject();
      setIntProperty((short) 139, 2);
   }
}
public boolean isNeedsRefresh() { return needsRefresh; }
public boolean isMergedTop() { return attrs.isFlagA(); }
public boolean isMergedBottom() { return attrs.isFlagB(); }
public void setMergedTop(boolean mergedX) { attrs.setFlagA(mergedX); }
public void setMergedBottom(boolean mergedX) { attrs.setFlagB(mergedX); }

/** Returns whether this cell should be visible. */
public boolean isVisible()
{
   return visible;
}

public void setVisible(boolean visible) { this.visible = visible; }

public boolean hasDrawing()
{
   return (hasNote() || getBoolProperty((short) 443) || getBoolProperty((short) 447));
}

/**
 * Given an input set of type (including auto), determines the resulting
 * object type.
 */
public short resolveType(short baseType, short type, boolean wasAuto)
{
   // Only the pair type 0 with base type 1 changes the type, to 1. All other inputs return type
   // unchanged.
   if (type == 0 && baseType == 1)
      type = baseType;
   return type;
}
public void refreshNow()
{
   notifyChanged(true);
}

public void notifyChanged(boolean forceChange)
{
   // Without forceChange the manager is not notified.
   if (forceChange)
   {
      workbook.getManager().contentChanged(this);
   }
}

public void unlinkFromParent()
        throws CellErrorTypes, CellException
{
   parent.remove(this);
}

public void setStatus(short status)
{
   this.status = status;
   updateListeners();
}

public void setBounds(com.mirafen.border.Rect bounds)
{
   attrs.setBounds(bounds);
   // Explicit bounds and content exclude each other: setting bounds drops the content, and
   // setContent/assignContent reset the bounds.
   if (attrs.hasBounds()) content = null;

}
public void setBoundsRect(int left, int top, int width, int height)
{
   attrs.setBoundsRect(left, top, width, height);
   if (attrs.hasBounds()) content = null;
}

public com.mirafen.border.Rect getAttrBounds()
{
   // A new Rect is returned, so callers do not share the one held in attrs.
   return new com.mirafen.border.Rect(attrs.getBounds());
}

/**
 * Sets the content to a copy of the given content.
 */
public void setContent(ShapeContent content)
        throws CellErrorTypes
{
   workbook.getManager().beginChange(this);
   invalidate();
   workbook.getManager().prepareContent(this);
   // The first content is a clone. Later calls copy into the existing object, so the caller's
   // content is never held. Content is prepared before this check so an existing content is seen.
   if (this.content == null) this.content = (ShapeContent) content.clone(workbook.pool.getCopyInfo());
   else this.content.copy(content, workbook.pool.getCopyInfo());
   workbook.getManager().contentChanged(this);
   attrs.resetBounds();
   updateListeners();
}
public void assignContent(ShapeContent content)
        throws CellErrorTypes
{
   workbook.getManager().beginChange(this);
   invalidate();
   workbook.getManager().prepareContent(this);
   // Unlike setContent, the given object itself is stored and later changes to it show through.
   this.content = content;
   workbook.getManager().contentChanged(this);
   attrs.resetBounds();
   updateListeners();
}

public double getDoubleValue()
{
   return attrs.getValue();
}
public void setDoubleValue(double value)
{
   invalidate();
   attrs.setValue(value);
   updateListeners();
}
public void setScaledValue(double newValue)
{
   invalidate();
   attrs.scaleValue(newValue);
   updateListeners();
}

public int getNumberFormat()
{
   return getIntProperty((short) 904);
}

public void setNumberFormat(int numberFormat)
{
   setIntProperty((short) 904, numberFormat);
}
///////////////////////////////////////////////////////////////////////////
// Redraw cells.
///////////////////////////////////////////////////////////////////////////
public void applyRedraw(DrawAction redraw)
        throws CellErrorTypes, CellException
{
}

public boolean isAutoSize() { return getBoolProperty((short) 507); }
public boolean isTextWrapped() { return getBoolProperty((short) 383); }
public boolean isShrinkToFit() { return getBoolProperty((short) 380); }
boolean isLocked() { return false; }
boolean isEditable() { return true; }

///////////////////////////////////////////////////////////////////////
// Listeners (observers).
///////////////////////////////////////////////////////////////////////

/**
 * Listeners are held through weak references so that they are not kept
 * alive by this object.
 */
class ListenerNode extends WeakReference
{

   /**
    * Next node in the list.
    */
   private ListenerNode next;

   /**
    * Previous node in the list.
    */
   private ListenerNode prev;

   /**
    * Listener associated with this node.
    */
   ShapeHandle getListener()
   {
      return (ShapeHandle) get();
   }

   /**
    * Next node in the list.
    */
   ListenerNode getNext()
   {
      return next;
   }

   /**
    * Unlink this node.
    */
   void unlink()
   {
      // Unlinking twice is harmless: after the first call the node is not head and has no
      // neighbours.
      if (head==this) head = next;
      if (prev!=null) prev.next = next;
      if (next!=null) next.prev = prev;
      next = null;
      prev = null;
   }
   ListenerNode(ShapeHandle ref)
   {
      super(ref, getQueue());
      // The new node is pushed at the head of the owning model's list.
      next = head;
      if (next != null) next.prev = this;
      head = this;
   }

   }

public void addListener(ShapeHandle ref)
{
   // Duplicates are not checked: adding the same listener twice creates two nodes.
   drainQueue();
   new ListenerNode(ref);
}

public void removeListener(ShapeHandle ref)
{
   drainQueue();
   // The listener must be registered; findListenerNode returns null otherwise.
   findListenerNode(ref). unlink ();
}

/**
 * Finds the listener node associated with the given listener.
 *
 * @param ref         The listener sought.
 *
 * @return    The associated listener node, or null.
 */
private ListenerNode findListenerNode(ShapeHandle ref)
{
   ListenerNode nd = head;

   while (nd !=null)
   {
      // Listeners are matched by identity, not equals.
      if (ref== nd.get()) break;
      nd = nd.next;
   }

   return nd;
}

/**
 * Drains the reference queue, unlinking nodes whose listeners have been
 * garbage collected.
 */
private void drainQueue()
{
   ReferenceQueue queue = getQueue();
   ListenerNode nd;

   while ((nd = (ListenerNode) queue.poll()) != null)
   {
      nd.unlink();
   }

}

private ReferenceQueue getQueue()
{
   return (ReferenceQueue) queueHolder.valueFor(getStringPool());
}

public ListenerNode getListenerHead()
{
   drainQueue();
   return head;
}

public void flushNote()
{
   if (hasNote()) note.refreshLines();
}

/**
 * Returns the cell attributes.
 * @return The cell attributes.
 */
public ShapeAttributes getAttrs()
{
   return attrs;
}

public byte[] getRawBytes() { return rawData; }
public com.mirafen.sheet.CellRecord getRawRecord() { return dataRef; }
public void setRawData(byte[] data, com.mirafen.sheet.CellRecord dataRef)
{
   this.rawData = data;
   this.dataRef = dataRef;
}

public int getLayoutWidth()
{
   int width = getIntProperty((short) 448);
   return ObjectUtil.decodeValue(workbook.pool.display.getScale(), width, width);
}

///////////////////////////////////////////////////////////////////////
// Drawing-layer helpers.
///////////////////////////////////////////////////////////////////////
/** Visits this object (a group visits its children first). */
public void accept(com.mirafen.model.Visitor visitor)
{
   visitor.visit(this);
}

/** Explicit bounds when set, otherwise the object's own bounds. */
public com.mirafen.border.Rect getBounds()
{
   return attrs.hasBounds() ? attrs.getBounds() : bounds;
}

/** The object was moved in or taken out of a list: its views drop what they cached. */
public void release()
{
   invalidate();
}

/** A copy of this object made under the given context. */
public CellModel duplicate(EvalContext copyinfo)
{
   return (CellModel) clone(copyinfo);
}

/** Starts a move or resize: the manager keeps the object as changing until it is flushed. */
public void beginMove()
{
   workbook.getManager().beginChange(this);
}

/** The text of the object's note (a text box, a control's caption), or null without one. */
public String getText() { return getNoteText(); }

/** Sets the note text, creating the note when the object has none. */
public void setText(String text)
{
   ensureNote();
   note.setText(text);
   updateListeners();
}

public void setShapeId(int id) { setIntValue(id); }

public void createNote() { ensureNote(); }

/** Stores the given content itself (not a copy), like assignContent. */
public void setContentRef(ShapeContent content)
        throws CellErrorTypes
{
   assignContent(content);
}

/** Lays the note text out for a form object: wrapped and sized to its text. */
public void applyFormLayout()
{
   ensureNote();
   setBoolProperty((short) 383, true);
   setBoolProperty((short) 507, true);
}

/**
 * The placement of this object on the sheet (a sheet.FloatingObject made from the anchor).
 * @throws CellException when the object has no anchor
 */
public Object getLinkedRef() throws CellException
{
   ShapeContent c = getContentRef();
   if (c == null) throw new CellException("Object " + getIntValue() + " has no anchor");
   return workbook.placementOf(c);
}

/** Places this object as the given placement (a sheet.FloatingObject) says. */
public void setLinkedRef(Object placement) throws CellException
{
   assignContent(workbook.contentOf(placement));
}

public void setPlacement(Object placement) throws CellException
{
   setLinkedRef(placement);
}

/**
 * Returns a new CellProps used to configure this cell model.
 */
public CellProps newProps() { return new CellProps(); }

/**
 * Accessors for the properties of the enclosing cell model.
 */
public class CellProps
{
   protected CellProps() { }
   public void setTitle(String title) { CellModel.this.setValueText(title); }
   public void setPrecision(int decimal) { CellModel.this.setIntValue(decimal); }
   public int getCellType() { return CellModel.this.getCellKind(); }
   public int getStatus()
   {
      if (CellModel.this.status == 3) return 0;
      return CellModel.this.getStatus();
   }
   public void setStatus(short status)
   {
      if (CellModel.this.status == 3) { return; }
      CellModel.this.setStatus(status);
   }
   public int getDisplayIndex() { return CellModel.this.getIntProperty((short) 772); }
   public void setDisplayIndex(int displayIndex) { CellModel.this.setIntProperty((short) 772, displayIndex); }
   public boolean isWrapText() { return CellModel.this.getBoolProperty((short) 443); }
   public void setWrapText(boolean wrapText) { CellModel.this.setBoolProperty((short) 443, wrapText); }
   public int getAlignX()
   {
      int align = CellModel.this.getIntProperty((short) 385);
      align = ObjectUtil.decodeValue(workbook.pool.display.getScale(), align, align);
      return align;
   }
   /**
    * The position is encoded with the display scale, and the wrap flag is forced on as well.
    */
   public void setAlignX(int align)
   {
      align = ObjectUtil.encodeValue(workbook.pool.display.getScale(), align);
      CellModel.this.setIntProperty((short) 385, align);
      setWrapText(true);
   }
   public boolean isLocked() { return CellModel.this.getBoolProperty((short) 508); }
   public void setLocked(boolean b) { CellModel.this.setBoolProperty((short) 508, b); }
   /**
    * Writes property 448, which getLayoutWidth decodes, and marks the cell locked. The top and
    * bottom border setters also set locked.
    */
   public void setBorderWidth(int border)
   {
      border = ObjectUtil.encodeValue(workbook.pool.display.getScale(), border);
      CellModel.this.setIntProperty((short) 448, border);
      setLocked(true);
   }
   public int getBorderTop() { return CellModel.this.getIntProperty((short) 459); }
   public void setBorderTop(int color) { CellModel.this.setIntProperty((short) 459, color); setLocked(true); }
   public int getBorderBottom() { return CellModel.this.getIntProperty((short) 460); }
   public void setBorderBottom(int color) { CellModel.this.setIntProperty((short) 460, color); setLocked(true); }
   /** Transparency of the fill, 0 (opaque) to 1, as read from a colour's alpha. */
   public void setTransparency(double transparency) { CellModel.this.setDoubleProperty((short) 0x0C05, transparency); }
   public double getRotation() { return CellModel.this.getDoubleProperty((short) 386); }
   public void setRotation(double degrees) { CellModel.this.setDoubleProperty((short) 386, degrees); }
   public ShapeAttributes getAttrsRef() { return CellModel.this.getAttrs(); }
}

}
