package com.mirafen.core2;

import com.mirafen.CellException;
import com.mirafen.core.CellSink;
import com.mirafen.core.EvalContext;
import com.mirafen.core.SharedObject;

/** Copy and unit helpers of the drawing objects. */
public final class ObjectUtil
{
   private ObjectUtil() {}

   /**
    * A shared part (book, parent group, id) is not duplicated: the copy made under the same context
    * is returned when there is one, otherwise the object itself.
    */
   public static Object shareCopy(Object shared, EvalContext copyinfo)
   {
      if (shared instanceof SharedObject && copyinfo != null)
         return ((SharedObject) shared).resolve(copyinfo);
      return shared;
   }

   /** Deep copy of an owned part; null stays null. */
   public static CellSink copy(CellSink owned, EvalContext copyinfo)
   {
      return owned == null ? null : owned.clone(copyinfo);
   }

   /** Deep copy of a part that may be absent or of a kind that is not copyable (then null). */
   public static Object copyOptional(Object owned, EvalContext copyinfo)
   {
      return (owned instanceof CellSink) ? ((CellSink) owned).clone(copyinfo) : null;
   }

   /**
    * Kind of an object by its cell type (see ShapeTypes).
    * @throws CellException for a cell type no kind is known for
    */
   public static ShapeType shapeTypeOf(short cellType) throws CellException
   {
      switch (cellType)
      {
      case 1: return ShapeTypes.DEFAULT;
      case 2: return ShapeTypes.CONTROL;
      case 3: return ShapeTypes.PICTURE;
      case 4: return ShapeTypes.GROUP;
      case 5: return ShapeTypes.CHART;
      default: throw new CellException("Unknown object type " + cellType);
      }
   }

   /**
    * Stored model units to display units at the given scale (display units per 1000 model units);
    * without a usable scale the fallback is returned.
    */
   public static int decodeValue(int scale, int value, int fallback)
   {
      if (scale <= 0) return fallback;
      return (int) Math.round(value * (double) scale / 1000.0);
   }

   /** Display units to stored model units; the inverse of decodeValue. */
   public static int encodeValue(int scale, int value)
   {
      if (scale <= 0) return value;
      return (int) Math.round(value * 1000.0 / scale);
   }
}
