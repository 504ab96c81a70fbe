/*
 * Tool whose canLeave runs the onEnter hook, clears the owner's value and always returns true.
 */
package com.mirafen.tool;

public class IdleTool extends Tool
{

    public IdleTool(EventDispatcher2 diagrameventdispatcher, short toolKind)
    {
        super(diagrameventdispatcher, toolKind, false);

    }

    public void onEnter()
    {

    }

    public final boolean canLeave()
    {
        onEnter();
        owner.clearValue();
        return true;

    }
}
