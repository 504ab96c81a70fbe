package com.mirafen.core2;

import com.mirafen.core.CellSink;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;

/**
 * Id and name of a drawing object. The name stays null until it is set or filled from the
 * default text.
 */
public class NamedId extends SharedObject
{
   private int id;
   private String name;

   public NamedId(int id)
   {
      this.id = id;
   }

   protected NamedId(NamedId source, EvalContext copyinfo)
   {
      super(source, copyinfo);
      id = source.id;
      name = source.name;
   }

   @Override
   protected Copyable createInstance(EvalContext copyinfo) { return new NamedId(this, copyinfo); }

   @Override
   protected void copyState(CellSink source, EvalContext copyinfo)
   {
      super.copyState(source, copyinfo);
      id = ((NamedId) source).id;
      name = ((NamedId) source).name;
   }

   public int getId() { return id; }
   public void setId(int id) { this.id = id; }
   public String getName() { return name; }
   public void setName(String name) { this.name = name; }
}
