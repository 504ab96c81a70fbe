/*
 * Callbacks for a popup opening and closing, each receiving a StateEvent.
 */
package com.mirafen.ui;

import java.util.EventListener;

public interface PopupListener extends EventListener
{
  public void onOpened(StateEvent event);

  public void onClosed(StateEvent event);
}
