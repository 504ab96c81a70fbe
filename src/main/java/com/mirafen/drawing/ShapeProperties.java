package com.mirafen.drawing;

import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

/**
 * The shape property table of a drawing object or chart fill (OfficeArt opt): integer values,
 * flags, doubles kept as 16.16 fixed point, and complex values (bytes, strings as UTF-16LE).
 */
public class ShapeProperties extends Composite implements PropertyReader
{
   private TreeMap<Short, Integer> values = new TreeMap<>();
   private TreeMap<Short, byte[]> complex = new TreeMap<>();

   public ShapeProperties()
   {
   }

   @Override
   public Copyable newInstance(EvalContext copyinfo) { return new ShapeProperties(); }

   @Override
   public void copy(CellSink source, EvalContext copyinfo) { assign((ShapeProperties) source); }

   /** Takes over all properties of the other table. */
   public void assign(ShapeProperties other)
   {
      values = new TreeMap<>(other.values);
      complex = new TreeMap<>();
      for (java.util.Map.Entry<Short, byte[]> e : other.complex.entrySet()) complex.put(e.getKey(), e.getValue().clone());
   }

   /** An unset value reads as 0. */
   public int getInt(short id)
   {
      Integer v = values.get(id);
      return v == null ? 0 : v;
   }

   public void setInt(short id, int value) { values.put(id, value); }

   public void setFlag(short id, boolean on) { values.put(id, on ? 1 : 0); }

   /** The complex value, or null when there is none. */
   public ByteBuffer getComplex(short id)
   {
      byte[] data = complex.get(id);
      return data == null ? null : ByteBuffer.wrap(data);
   }

   public void setComplex(short id, byte[] data) { complex.put(id, data.clone()); }

   public int readInt(short id) { return getInt(id); }

   public double readDouble(short id) { return getInt(id) / 65536.0; }

   public boolean readBoolean(short id) { return getInt(id) != 0; }

   public boolean hasBytes(short id) { return complex.containsKey(id); }

   public ByteBuffer readBytes(short id) { return getComplex(id); }

   /** A complex value as UTF-16LE text without its terminating zero; null when absent. */
   public String readString(short id)
   {
      byte[] data = complex.get(id);
      if (data == null) return null;
      String s = new String(data, StandardCharsets.UTF_16LE);
      int end = s.indexOf('\0');
      return end >= 0 ? s.substring(0, end) : s;
   }

   /** A simple value that indexes a table (set, with no bytes of its own). */
   public boolean hasReference(short id) { return values.containsKey(id) && !complex.containsKey(id); }

   @Override
   public boolean equals(Object other)
   {
      if (!(other instanceof ShapeProperties)) return false;
      ShapeProperties o = (ShapeProperties) other;
      if (!values.equals(o.values) || !complex.keySet().equals(o.complex.keySet())) return false;
      for (Short k : complex.keySet())
         if (!java.util.Arrays.equals(complex.get(k), o.complex.get(k))) return false;
      return true;
   }

   @Override
   public int hashCode() { return values.hashCode() * 31 + complex.keySet().hashCode(); }
}
