/*
 * Drag-and-drop event whose source is the manager's active drag object. It carries the action
 * code, the target, the triggering mouse event, and that mouse position translated into the
 * target's coordinates.
 */
package com.mirafen.ui;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.EventObject;

public class DragDropEvent extends EventObject
{
  DragDropEvent(int action, DragDropTarget target, MouseEvent sourceEvent)
  {
    super(DragDropManager.getActiveDragObject());
    this.action = action;
    this.target = target;
    this.sourceEvent = sourceEvent;
    Point sourcePt = sourceEvent.getComponent().getLocationOnScreen();
    Point targetPt = target.getLocationOnScreen();
    // Screen origins convert the point: mouse (10,5) in a component at screen (100,200), over a
    // target at (150,180), gives (-40,25). Both components must be showing on screen.
    dragX = sourceEvent.getX() + sourcePt.x - targetPt.x;
    dragY = sourceEvent.getY() + sourcePt.y - targetPt.y;
  }

  public MouseEvent getSourceEvent()
  {
    return sourceEvent;
  }

  public int getAction()
  {
    return action;
  }

  public void consume()
  {
    this.consumed = true;
  }

  public boolean isConsumed()
  {
    return consumed;
  }

  public DragDropTarget getTarget()
  {
    return target;
  }

  public int getDragX()
  {
    return dragX;
  }

  public int getDragY()
  {
    return dragY;
  }

  private MouseEvent sourceEvent;
  private int action;
  private DragDropTarget target;
  private int dragX, dragY;
  private boolean consumed;
}
