/*
 * Event object with a name and with start, finish and cancel hooks.
 */
package com.mirafen.tool;

public interface ViewEvent
{
  //flow

  public void start();

  //info

  public String getName();

  //flow

  public void finish();

  public void cancel();
}
