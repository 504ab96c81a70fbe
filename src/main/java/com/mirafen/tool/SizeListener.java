/*
 * Callback taking a pair of coordinates; it is passed to ComponentHost.createDragger.
 */
package com.mirafen.tool;

public interface SizeListener
{
  public void onSize(int x, int y);
}
