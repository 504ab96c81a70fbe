/*
 * Integer start, top, width, x and y values plus a reversed flag for a cell, each exposed as a
 * setter and getter pair.
 */
package com.mirafen.chart;

public interface CellBounds {

  public void setStart(int start);

  public int getStart();

  public void setTop(int top);

  public int getTop();

  public void setWidth(int width);

  public int getWidth();

  public void setReversed(boolean reversed);

  public boolean isReversed();

  public void setX(int x);

  public int getX();

  public void setY(int y);

  public int getY();

}
