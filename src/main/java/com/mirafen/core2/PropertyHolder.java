package com.mirafen.core2;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;

import java.util.TreeMap;

/**
 * Base of the drawing objects: numbered shape properties (integers, flags and doubles), the owner
 * the object is marked dirty through, and a deleted mark. A copy takes its own property table.
 */
public class PropertyHolder extends SharedObject implements com.mirafen.model.ShapeProperties
{
   private TreeMap<Short, Object> props = new TreeMap<>();
   private Object owner;
   private boolean deleted;
   private int changeCount;

   protected PropertyHolder()
   {
   }

   protected PropertyHolder(PropertyHolder source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      props = new TreeMap<>(source.props);
      deleted = source.deleted;
   }

   @Override
   protected Copyable createInstance(EvalContext copyinfo) { return createCopy(copyinfo); }

   protected Copyable createCopy(EvalContext copyinfo) { return new PropertyHolder(this, copyinfo); }

   @Override
   protected void copyState(CellSink source, EvalContext copyinfo) { copyBase(source, copyinfo); }

   protected void copyBase(CellSink source, EvalContext copyinfo)
   {
      super.copyState(source, copyinfo);
      PropertyHolder src = (PropertyHolder) source;
      props = new TreeMap<>(src.props);
      deleted = src.deleted;
   }

   /** Marks cached views of this object stale; the change count tells readers it moved on. */
   public void invalidate() { changeCount++; }

   public int getChangeCount() { return changeCount; }

   public Object getOwner() { return owner; }

   public void setOwner(Object owner) { this.owner = owner; }

   public boolean isDeleted() { return deleted; }

   public void setDeleted(boolean deleted) { this.deleted = deleted; }

   public boolean hasProperty(short id) { return props.containsKey(id); }

   /** A copy of the properties with ids from first up to (not including) end, by id. */
   public java.util.SortedMap<Short, Object> propertiesIn(short first, short end)
   {
      return new TreeMap<>(props.subMap(first, end));
   }

   public void removeProperty(short id) { props.remove(id); }

   /** An unset integer property reads as 0. */
   public int getIntProperty(short id)
   {
      Object v = props.get(id);
      if (v instanceof Number) return ((Number) v).intValue();
      if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
      return 0;
   }

   public void setIntProperty(short id, int value) { props.put(id, value); }

   /** An unset flag reads as false; an integer property counts as set when it is not 0. */
   public boolean getBoolProperty(short id)
   {
      Object v = props.get(id);
      if (v instanceof Boolean) return (Boolean) v;
      if (v instanceof Number) return ((Number) v).intValue() != 0;
      return false;
   }

   public void setBoolProperty(short id, boolean value) { props.put(id, value); }

   public double getDoubleProperty(short id)
   {
      Object v = props.get(id);
      return (v instanceof Number) ? ((Number) v).doubleValue() : 0.0;
   }

   public void setDoubleProperty(short id, double value) { props.put(id, value); }

   public String getStringProperty(short id)
   {
      Object v = props.get(id);
      return (v instanceof String) ? (String) v : null;
   }

   public void setStringProperty(short id, String value)
   {
      if (value == null) props.remove(id);
      else props.put(id, value);
   }

   // Text objects write their settings through the ShapeProperties view.
   public void setProperty(short id, int value) { setIntProperty(id, value); }
   public int getProperty(short id) { return getIntProperty(id); }

   // The shape code of drawing/ names the same properties 'attributes' and 'flags'.
   public int getIntAttr(short id) { return getIntProperty(id); }
   public void setIntAttr(short id, int value) { setIntProperty(id, value); }
   public void setBoolAttr(short id, boolean value) { setBoolProperty(id, value); }
   public boolean hasBoolAttr(short id) { return getBoolProperty(id); }
   public boolean getFlag(short id) { return getBoolProperty(id); }
   public void setFlag(short id, boolean value) { setBoolProperty(id, value); }
}
