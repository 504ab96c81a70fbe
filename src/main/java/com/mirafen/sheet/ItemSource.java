/*
 * Declares a count of items and indexed access to each item as a RangeBase.
 */
package com.mirafen.sheet;

public interface ItemSource {
  public abstract RangeBase getItem(int index);

  public abstract int getCount();
}
