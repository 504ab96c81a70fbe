/*
 * Component that accepts drag events, returns a cursor for each, and reports its screen position
 * for coordinate translation.
 */
package com.mirafen.ui;

import java.awt.Cursor;
import java.awt.Point;

public interface DragDropTarget
{
  public void addDragDropListener(DragCursorProvider provider);

  public void removeDragDropListener(DragCursorProvider provider);

  public Cursor processDragDropEvent(DragDropEvent e);

  public Point getLocationOnScreen();
}
