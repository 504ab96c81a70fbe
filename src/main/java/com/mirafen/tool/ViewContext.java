/*
 * Owner that exposes a host, a palette, an integer state and a relayout request.
 */
package com.mirafen.tool;

import com.mirafen.border.Palette;
import com.mirafen.core.Owner;

public interface ViewContext extends Owner
{
  public ComponentHost getHost();

  public Palette getDrawer();

  public int getState();

  public void setState(int i);

  public void relayout();
}
