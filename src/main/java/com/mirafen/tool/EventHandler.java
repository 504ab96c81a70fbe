/*
 * Callback that EventDispatcher invokes for fire, dispatch and consumption checks.
 */
package com.mirafen.tool;

public interface EventHandler
{
  public void handle();

  public void handleEvent(ViewEvent event);

  public boolean isConsuming();
}
