/*
 * Supplies a cursor for each drag phase; DragCursorList ignores null answers.
 */
package com.mirafen.ui;

import java.awt.Cursor;

public interface DragCursorProvider
{
  public Cursor getDropCursor(DragDropEvent e);

  public Cursor getDragCursor(DragDropEvent e);

  public Cursor getEnterCursor(DragDropEvent e);

  public Cursor getExitCursor(DragDropEvent e);
}
