/*
 * Runs one drag at a time through a single instance that listens to all mouse events. start
 * records the drag object and the top-level ancestor of the trigger's component. Descendants'
 * cursors are then saved and cleared so the drag cursor set on that ancestor shows everywhere.
 * Each change of the nearest DragDropTarget, or of the fallback drop target, sends an exit event
 * and then an enter event, and the cursor the target returns is applied.
 */
package com.mirafen.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

public class DragDropManager implements AWTEventListener
{
  static private DragDropManager instance = new DragDropManager();

  private boolean suspended;
  private Object dragObject;
  private DragDropTarget dropTarget;
  private DragDropTarget currentTarget;
  private Component currentComponent;
  private Component sourceComponent;
  private Cursor savedCursor;
  private Hashtable savedCursors = new Hashtable();
  private MouseEvent triggerEvent;
  private Cursor defaultCursor;

  static public void start(Object dragObject, Cursor defaultCursor,
    DragDropTarget dropTarget,
    MouseEvent triggerEvent)
  {
    instance.startDrag(dragObject, defaultCursor, dropTarget, triggerEvent);
  }

  private void startDrag(Object dragObject, Cursor defaultCursor,
    DragDropTarget dropTarget, MouseEvent triggerEvent)
  {
    // A null cursor falls back to the standard no-drop move cursor.
    this.defaultCursor = defaultCursor != null ? defaultCursor
      : DragSource.DefaultMoveNoDrop;
    this.dropTarget = dropTarget;

    // A repeated start for the same object only updates the cursor and the drop target; a
    // different object while one is active throws.
    if (this.dragObject == null)
    {
      this.dragObject = dragObject;
      currentTarget = null;
      currentComponent = null;
      this.triggerEvent = triggerEvent;
      this.sourceComponent = triggerEvent.getComponent();
      Container parent;
      while ((parent = sourceComponent.getParent()) != null)
      {
        sourceComponent = parent;
      }

      setDragCursor(defaultCursor);
      setCurrentComponent(triggerEvent.getComponent());
    }
    else if (this.dragObject != dragObject)
    {
      throw new InvalidDnDOperationException();
    }
  }

  static Object getActiveDragObject()
  {
    return instance.getDragObject();
  }

  private Object getDragObject()
  {
    return this.dragObject;
  }

  private DragDropManager()
  {
    Toolkit.getDefaultToolkit().addAWTEventListener(this,
      AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
  }

  private void setCurrentComponent(Component component)
  {
    if (currentComponent != null)
    {
      currentComponent.setCursor(savedCursor);
    }
    currentComponent = component;

    // The cursor is saved only when the component set one explicitly; otherwise null is saved, and
    // restoring null makes the component inherit again.
    savedCursor = (component != null)
      && ScratchHolder.getInstance().isCursorSet(component) ? component
      .getCursor() : null;
    applyCursor(currentComponent, sourceComponent.getCursor());

    while (component != null && !(component instanceof DragDropTarget))
    {
      component = component.getParent();
    }

    setCurrentTarget((DragDropTarget) component);
  }

  private void setCurrentTarget(DragDropTarget target)
  {
    // A null target means the fallback drop target, so moving between two components that have no
    // target of their own sends nothing.
    if (this.currentTarget != (target != null ? target : dropTarget))
    {
      // exit the old target, then enter the new one
      dispatchDragEvent(4);
      this.currentTarget = target != null ? target : dropTarget;
      dispatchDragEvent(3);
    }
  }

  @Override
  public void eventDispatched(AWTEvent e)
  {
    if (suspended)
    {
      return;
    }
    // Every mouse or motion event seen while not suspended consumes the trigger event.
    triggerEvent.consume();
  }

  private void dispatchDragEvent(int eventId)
  {
    if (currentTarget == null)
    {
      setDragCursor(null);
    }
    else
    {
      DragDropEvent event = new DragDropEvent(eventId, currentTarget, triggerEvent);
      Cursor cursor = currentTarget.processDragDropEvent(event);
      // A target that consumes a non-exit event is abandoned for the fallback drop target. The
      // fallback itself is never abandoned this way, which ends the recursion through
      // setCurrentTarget.
      if (event.isConsumed() && eventId != 4
        && currentTarget != dropTarget)
      {
        setCurrentTarget(dropTarget);
      }
      else
      {
        setDragCursor(cursor);
      }
    }
  }

  private void setDragCursor(Cursor cursor)
  {
    if (this.dragObject == null)
    {
      return;
    }

    // The snapshot is taken only while the map is empty, so later calls do not overwrite the saved
    // originals.
    if (savedCursors.isEmpty())
    {
      savedCursors.put(sourceComponent, sourceComponent.getCursor());
      saveCursors(sourceComponent);
    }

    applyCursor(sourceComponent, cursor);
  }

  private void applyCursor(Component component, Cursor cursor)
  {
    component.setCursor(cursor != null ? cursor : this.defaultCursor);
  }

  private void saveCursors(Component component)
  {
    Cursor cursor = component.getCursor();
    // The source component's cursor was already stored by setDragCursor. Descendants with a cursor
    // are stored and cleared; those with none are dropped from the map.
    if (component != this.sourceComponent)
    {
      if (cursor == null)
      {
        this.savedCursors.remove(component);
      }
      else
      {
        this.savedCursors.put(component, cursor);
        component.setCursor(null);
      }
    }
    if (component instanceof Container)
    {
      Container container = (Container) component;
      for (int i = container.getComponentCount(); i-- > 0;)
      {
        saveCursors(container.getComponent(i));
      }
    }
  }
}
