/*
 * Holds an array of sheet values under a text key, as a slot the engine can intern and copy.
 */
package com.mirafen.formula;

import com.mirafen.core.Copyable;
import com.mirafen.core.EncodedText;
import com.mirafen.core.Slot;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.SheetValue;

public class ArrayHolder extends Slot {

	public EncodedText key;

	public SheetValue[] values;

	/** One slot per slot provider of the engine, made for this holder's key. */
	public Slot[] slots;

  public ArrayHolder(EncodedText key) {
      super();
      this.key = key;
  }

  public int compare(CellSink v) {
    ArrayHolder array = (ArrayHolder)v;
    // Returns 0 for equal keys and 1 otherwise, so this tests equality only and gives no ordering.
    return key.equals(array.key) ? 0 : 1;
  }

  public Copyable newInstance(com.mirafen.core.EvalContext info) {
    return new ArrayHolder(key);
  }

  @Override
  public void copy(CellSink v, com.mirafen.core.EvalContext info) {
    ArrayHolder array = (ArrayHolder)v;
    // A new array is allocated, so the two holders never share one array, although the SheetValue
    // references inside it are the same objects; key and slots are left unchanged.
    values = new SheetValue[ array.values.length];
    System.arraycopy( array.values, 0, values, 0, array.values.length);
  }

}
