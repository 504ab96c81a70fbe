package com.mirafen.tool;

import java.util.BitSet;

/**
 * The items a GridView shows (the sheet tabs): how many there are, which are selected, which one
 * is current, and the share of the view's width the items take (the scale the slider sets).
 */
public class GridListModel
{
  private int count;
  private int current;
  private final BitSet selected = new BitSet();
  private boolean multiSelect = true;
  private double scale = 0.6;

  public int getCount()
  {
    return count;
  }

  /** Sets the number of items; the current item and selection are kept within it. */
  public void setCount(int count)
  {
    this.count = Math.max(0, count);
    if(this.count > 0 && current >= this.count)
      setCursor(this.count - 1);
    selected.clear(this.count, Math.max(this.count, selected.length()));
  }

  /** The current item: the one the selection is extended to, and the one that is shown. */
  public int getMax()
  {
    return current;
  }

  /** Makes index the current item and the only selected one. */
  public void setCursor(int index)
  {
    if(index < 0 || index >= count)
      return;
    current = index;
    selected.clear();
    selected.set(index);
  }

  public boolean isSelected(int index)
  {
    return selected.get(index);
  }

  /**
   * Selects or deselects an item; the current item stays selected. Without multiple selection,
   * selecting an item makes it the current one.
   */
  public void setSelected(int index, boolean on)
  {
    if(index < 0 || index >= count)
      return;
    if(!multiSelect && on)
    {
      setCursor(index);
      return;
    }
    selected.set(index, on || index == current);
  }

  public boolean isMultiSelect()
  {
    return multiSelect;
  }

  public void setMultiSelect(boolean multiSelect)
  {
    this.multiSelect = multiSelect;
  }

  /** Share of the width the items take, 0 to 1. */
  public double getScale()
  {
    return scale;
  }

  public void setScale(double scale)
  {
    this.scale = Math.max(0, Math.min(1, scale));
  }
}
