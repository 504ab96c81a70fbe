/*
 * Base tool owned by an EventDispatcher2 that reads its selection type, row, column and state
 * flags from the owner's tracker. commit and canLeave turn that selection type into a ModelEvent
 * sent to the tracker's listeners, and report whether a listener consumed it. runUpdate sends
 * events only when the tool has a mode and the tracker has listeners.
 */
package com.mirafen.tool;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.Rect;
import com.mirafen.ui2.ModelEvent;

public class Tool
{

    protected EventDispatcher2 owner;
    protected short kind;
    /**
     * Starts equal to exclusive, since both take the constructor's flag.
     */
    protected boolean active;
    protected boolean exclusive;
    protected ModelEvent.EventSource mode;

    public Tool(EventDispatcher2 diagrameventdispatcher, short toolKind, boolean flag)
    {
        this(diagrameventdispatcher, toolKind, flag, null);

    }

    public Tool(EventDispatcher2 diagrameventdispatcher, short toolKind, boolean flag, ModelEvent.EventSource source)
    {
        owner = diagrameventdispatcher;
        kind = toolKind;
        exclusive = flag;
        active = flag;
        mode = source;

    }

    public boolean canCopy()
    {
        // Sends a SELECTION update; false when there is no mode or no listener.
        return runUpdate(ModelEvent.SELECTION);

    }

    public boolean commit()
    {
        // Interactive tools, the default, take the tracker's focus before the vertical update is
        // sent.
        if(isInteractive())
        {
            owner.tracker.takeFocus();
        }
        
        return handleVerticalKey();

    }

    public void onAttach(Tool tool)
    {

    }

    public void onDetach(Tool tool)
    {

    }

    public EventDispatcher2 getOwner()
    {
        return owner;

    }

    public short getKind()
    {
        return kind;

    }

    public IdleTool getIdleTool()
    {
        return owner.idleTool;

    }

    public void detach()
    {
        // Hands this tool to the owner's attachTool, which sets it as the tracker's selection.
        owner.attachTool(this);

    }

    public String getLabel()
    {
        return null;

    }

    public ViewComponent getSheet()
    {
        return owner.getSheet();

    }

    public int getSelectionType()
    {
        return owner.tracker.getWidth();

    }

    public int getRow()
    {
        return owner.tracker.getHeight();

    }

    public int getColumn()
    {
        return owner.tracker.getZOrder();

    }

    public boolean isSelectable()
    {
        return false;

    }

    public void handleInput(AbstractCanvas abstractcanvas)
    {

    }

    public boolean isLocked()
    {
        return owner.tracker.isEditable();

    }

    public boolean isDirty()
    {
        return owner.tracker.isHighlighted();

    }

    public boolean isAutoFit()
    {
        return owner.tracker.isEditing();

    }

    public boolean isHidden()
    {
        return owner.tracker.isMovable();

    }

    public boolean isActive()
    {
        return active;

    }

    public boolean isExclusive()
    {
        return exclusive;

    }

    public boolean isEmpty()
    {
        return owner.tracker.isTransparent();

    }

    public boolean isEditable()
    {
        return true;

    }

    public void onCellSelected(int i, int j)
    {

    }

    public void setKind(short toolKind)
    {
        kind = toolKind;

    }

    public boolean canLeave()
    {
        // canLeave defers to the horizontal update, so with no mode a tool returns false here.
        return handleHorizontalKey();

    }

    public boolean isInteractive()
    {
        return true;

    }

    public boolean isBusy()
    {
        return false;

    }

    public boolean isVisible()
    {
        return true;

    }

    public boolean isReentrant()
    {
        return true;

    }

    public boolean hasMode()
    {
        // Both a mode source and at least one tracker listener are needed for runUpdate to build
        // an event.
        return mode != null && owner.tracker.hasListeners();

    }

    public void applyUpdate(ModelEvent event)
    {
        owner.tracker.notifyListeners(event);

    }

    public ModelEvent.EventSource getModeType()
    {
        return mode;

    }

    public Rect getCellRange()
    {
        // A one-cell range: row 4, column 2 gives Rect(4, 2, 5, 3).
        return new Rect(getRow(), getColumn(), getRow() + 1, getColumn() + 1);

    }

    protected ModelEvent createUpdate(ModelEvent.EventType type)
    {
        return new ModelEvent(this, type);

    }

    protected boolean runUpdate(ModelEvent.EventType type)
    {
        if(!hasMode())
        {
            return false;
        } else
        {
            ModelEvent event = createUpdate(type);
            applyUpdate(event);
            // The result is whether a listener consumed the event, not whether it was delivered.
            return event.isConsumed();
        }

    }

    protected boolean handleVerticalKey()
    {
        if(!hasMode())
            return false;
        // Selection type 1 sends CARET, 3 sends VALUE; any other type sends nothing and returns
        // false.
        switch(getSelectionType())
        {
        case 1:
            return runUpdate(ModelEvent.CARET);

        case 3:
            return runUpdate(ModelEvent.VALUE);
        }
        return false;

    }

    protected boolean handleHorizontalKey()
    {
        if(!hasMode())
            return false;
        // Same selection types as the vertical case: 1 sends FOCUS, 3 sends BOUNDS, others return
        // false.
        switch(getSelectionType())
        {
        case 1:
            return runUpdate(ModelEvent.FOCUS);

        case 3:
            return runUpdate(ModelEvent.BOUNDS);
        }
        return false;

    }
}
