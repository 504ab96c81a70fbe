/*
 * Routes key, character, mouse and batch events to child dispatchers reached through the sheet's
 * child list, stopping at the first child that reports the event handled. It also holds the
 * current tool, an optional pending tool and a value whose presence picks between an idle and an
 * active tool supplier when switching tools. Listeners and events go to an EventDispatcher history
 * that copies made by the protected constructor share with their source. Tracker state and the
 * value are read through the host obtained from the sheet at construction.
 */
package com.mirafen.tool;

import com.mirafen.core.ReferenceObject;
import com.mirafen.ui2.TextComponent;

public class EventDispatcher2 extends ReferenceObject
{

    /**
     * Same instance as the source dispatcher's when built by the copy constructor, so handlers
     * added on either are seen by both.
     */
    private EventDispatcher history;
    protected IdleTool idleTool;
    protected Tool defaultTool;
    private Tool currentTool;
    private Tool pendingTool;
    /**
     * Ignored by getValue while the tracker is locked.
     */
    private Object value;
    ViewComponent sheet;
    ComponentHost tracker;
    /**
     * One-slot buffer reused by switchTool so a supplier's apply can replace the chosen tool in
     * place.
     */
    private Tool toolBuffer[];

public EventDispatcher2(ViewComponent textcomponent)
{
   toolBuffer = new Tool[1];

    sheet = textcomponent;
    tracker = textcomponent.getHost();
    history = new EventDispatcher();
    // A new dispatcher starts on its default tool, of kind 0 and not exclusive.
    currentTool = defaultTool = new Tool(this, (short)0, false);
    idleTool = new IdleTool(this, (short)34);
    value = null;

}

protected EventDispatcher2(EventDispatcher2 eventdispatcher2, ViewComponent textcomponent)
{
   toolBuffer = new Tool[1];

    sheet = textcomponent;
    tracker = textcomponent.getHost();
    history = eventdispatcher2.history;
    currentTool = defaultTool = new Tool(this, (short)0, false);
    idleTool = new IdleTool(this, (short)34);
    value = null;

}

/** Returns this dispatcher, which the listener may keep as its host. */
public EventDispatcher2 addListener(EventHandler eventlistener)
{
    history.addHandler(eventlistener);
    return this;
}

public void reset()
{
    history.fire();

}

public void removeListener(ViewEvent componentevent)
{
    history.dispatch(componentevent);

}

public boolean handleKey(com.mirafen.ui2.ViewComponent viewcomponent)
{
    int i;
    // Children are walked from firstChild while the index stays non-negative; a negative index
    // from nextChild ends the walk.
    for(i = getCount(); i >= 0; i = getNext(i))
        if(getToolAt(i).handleKey(viewcomponent))
            return true;

    return false;

}

public boolean handleKeyRelease(com.mirafen.ui2.ViewComponent viewcomponent)
{
    int i;
    for(i = getCount(); i >= 0; i = getNext(i))
        if(getToolAt(i).handleKeyRelease(viewcomponent))
            return true;

    return false;

}

public ComponentHost getTracker()
{
    return tracker;

}

public boolean handleKeyCode(com.mirafen.ui2.ViewComponent viewcomponent, int i)
{
    int j;
    for(j = getCount(); j >= 0; j = getNext(j))
        if(getToolAt(j).handleKeyCode(viewcomponent, i))
            return true;

    return false;

}

public boolean handleKeyCodeRelease(com.mirafen.ui2.ViewComponent viewcomponent, int i)
{
    int j;
    for(j = getCount(); j >= 0; j = getNext(j))
        if(getToolAt(j).handleKeyCodeRelease(viewcomponent, i))
            return true;

    return false;

}

public boolean handleChar(com.mirafen.ui2.ViewComponent viewcomponent, char c)
{
    int i;
    for(i = getCount(); i >= 0; i = getNext(i))
        if(getToolAt(i).handleChar(viewcomponent, c))
            return true;

    return false;

}

public boolean handleMouseDown(com.mirafen.ui2.ViewComponent viewcomponent, int i, int j)
{
    int k;
    for(k = getCount(); k >= 0; k = getNext(k))
        if(getToolAt(k).handleMouseDown(viewcomponent, i, j))
            return true;

    return false;

}

public boolean handleMouseUp(com.mirafen.ui2.ViewComponent viewcomponent, int i, int j)
{
    int k;
    for(k = getCount(); k >= 0; k = getNext(k))
        if(getToolAt(k).handleMouseUp(viewcomponent, i, j))
            return true;

    return false;

}

public boolean handleMouseDrag(com.mirafen.ui2.ViewComponent viewcomponent, int i, int j)
{
    boolean flag = false;
    int k;
    // Same first-handler-wins rule as the other handlers, written with a flag instead of an early
    // return.
    for(k = getCount(); !flag && k >= 0; k = getNext(k))
        flag = getToolAt(k).handleMouseDrag(viewcomponent, i, j);

    return flag;

}

public boolean handleMouseMove(com.mirafen.ui2.ViewComponent viewcomponent, int i, int j)
{
    int k;
    for(k = getCount(); k >= 0; k = getNext(k))
        if(getToolAt(k).handleMouseMove(viewcomponent, i, j))
            return true;

    return false;

}

public boolean handleDoubleClick(com.mirafen.ui2.ViewComponent viewcomponent, int i, int j)
{
    int k;
    for(k = getCount(); k >= 0; k = getNext(k))
        if(getToolAt(k).handleDoubleClick(viewcomponent, i, j))
            return true;

    return false;

}

public boolean handleRightClick(com.mirafen.ui2.ViewComponent viewcomponent, int i, int j)
{
    int k;
    for(k = getCount(); k >= 0; k = getNext(k))
        if(getToolAt(k).handleRightClick(viewcomponent, i, j))
            return true;

    return false;

}

public EventDispatcher getHistory()
{
    return history;

}

public ViewComponent getSheet()
{
    return sheet;

}

public Object getValue()
{
    // While the tracker is locked the value comes from the owner host's container instead of this
    // dispatcher.
    return tracker.isLocked() ? tracker.getOwnerHost().getContainer().getValue() : value;

}

public Tool getCurrentTool()
{
    return currentTool;

}

public void refresh()
{
    sheet.syncModel();

}

public final boolean isEditing()
{
    return tracker.isSelectable();

}

public final boolean isSelecting()
{
    return tracker.isMovable();

}

public final boolean isFormulaMode()
{
    return tracker.isResizable();

}

public final boolean isResizing()
{
    return tracker.isTransparent();

}

public void setCurrentTool(Tool tool)
{
    currentTool = tool;

}

public void setValue(Object obj)
{
    value = obj;
    // Changes to the value are followed by flushing the tracker's changes, as in clearValue.
    tracker.flushChanges();

}

public void attachTool(Tool tool)
{
    tracker.setSelection(tool);

}

public void clearValue()
{
    value = null;
    tracker.flushChanges();

}

// A pending tool takes precedence; otherwise the supplier picks the tool.
private void switchTool(ToolSupplier toolsupplier)
{
    Tool tool = pendingTool;
    if(tool == null)
    {
        // The supplier's get seeds the buffer, then apply may overwrite slot 0; whatever remains
        // there becomes the tool.
        toolBuffer[0] = toolsupplier.get();
        toolsupplier.apply(toolBuffer);
        tool = toolBuffer[0];
    }

    // Switching to the tool already current fires no callbacks.
    if(currentTool != tool)
    {
        Tool previous = currentTool;

        if(previous != null)
            previous.onDetach(tool);
        currentTool = tool;
        tool.onAttach(previous);
    }    
    
}

protected final boolean runStep(StepProvider stepprovider, EventDispatcher2 eventdispatcher2, Tool tools[])
{
    // step() yields the Step to run; for normalStep it runs handleBatch on the given dispatcher,
    // for navigationStep dispatchBatch.
    return stepprovider.step().run(eventdispatcher2, tools);

}

protected boolean handleBatch(Tool tools[])
{
    // The value is cleared before any child sees the batch.
    value = null;
    int i;
    for(i = getCount(); i >= 0; i = getNext(i))
        if(getToolAt(i).handleBatch(tools))
            return true;

    return false;

}

protected boolean dispatchBatch(Tool tools[])
{
    int i;
    for(i = getCount(); i >= 0; i = getNext(i))
        if(getToolAt(i).dispatchBatch(tools))
            return true;

    return false;

}

public final void activateSupplier()
{
    switchTool(value == null ? idleSupplier : activeSupplier);

}

public final boolean isActiveSupplier()
{
    // Both suppliers' get return defaultTool, so this holds exactly when the current tool is the
    // default tool.
    return currentTool == (value == null ? idleSupplier.get() : activeSupplier.get());

}

public void setActive(boolean flag)
{
    // A non-null value always selects the active supplier whatever the flag; with no value, false
    // switches to idle and true leaves the tool unchanged.
    if(value != null)
        switchTool(activeSupplier);
    else
    if(!flag)
        switchTool(idleSupplier);

}

public void setPendingTool(Tool tool)
{
    pendingTool = tool;

}

public void clearPendingTool()
{
    pendingTool = null;

}

public void repaint()
{
    sheet.flushModel();

}

public void onSelectionChanged(int i, int j, int k)
{

}

public void setHistory(EventDispatcher eventdispatcher)
{
    history = eventdispatcher;

}

public void onResize(TextComponent textcomponent)
{

}

public boolean canUndo()
{
    return history.isHandled();

}

public final int getCount()
{
    return sheet.firstChild();

}

public final int getNext(int i)
{
    return sheet.nextChild(i);

}

public final ForwardingDispatcher getToolAt(int i)
{
    // Each child's parent must be a ForwardingDispatcher, or the cast throws ClassCastException.
    return (ForwardingDispatcher)sheet.getChild(i).getParent();

}

    private interface ToolSupplier
{
    Tool get();
    void apply(Tool tools[]);
}


      public interface StepProvider
{
   EventDispatcher2.Step step();
}



    /**
     * Idle path: offers the default tool, then lets children handle the batch through handleBatch,
     * which also clears the value.
     */
    private ToolSupplier idleSupplier = new ToolSupplier()
{
    public Tool get()
    {
        return defaultTool;
    }

    public void apply(Tool tools[])
    {
        handleBatch(tools);
    }
};

    /**
     * Active path: offers the default tool, then lets children adjust it through dispatchBatch.
     */
    private ToolSupplier activeSupplier = new ToolSupplier()
{
    public Tool get()
    {
        return defaultTool;
    }

    public void apply(Tool tools[])
    {
        dispatchBatch(tools);
    }
};

    protected StepProvider normalStep = new Step()
{
    boolean run(EventDispatcher2 eventdispatcher2, Tool tools[])
    {
        return eventdispatcher2.handleBatch(tools);
    }
};

    protected StepProvider navigationStep = new Step()
{
    boolean run(EventDispatcher2 eventdispatcher2, Tool tools[])
    {
        return eventdispatcher2.dispatchBatch(tools);
    }
};


    private abstract class Step implements StepProvider
{

/**
 * A Step is its own provider, so runStep calls run on the step itself.
 */
public EventDispatcher2.Step step()
{
    return this;

}

abstract boolean run(EventDispatcher2 eventdispatcher2, Tool tools[]);


Step()
{

}
}

}
