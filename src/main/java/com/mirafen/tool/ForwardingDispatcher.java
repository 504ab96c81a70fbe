/*
 * Child dispatcher that shares its parent's history and forwards value access, value clearing and
 * tool attachment to the parent.
 */
package com.mirafen.tool;

public class ForwardingDispatcher extends EventDispatcher2 {

    protected EventDispatcher2 parent;

    public ForwardingDispatcher(EventDispatcher2 diagrameventdispatcher,
            PrintableHost componentextensionhost) {
        super(diagrameventdispatcher, componentextensionhost);
        parent = diagrameventdispatcher;

    }

    public void setCurrentTool(Tool tool) {
        // Both this dispatcher and the parent record the tool, keeping their current tools equal.
        super.setCurrentTool(tool);
        parent.setCurrentTool(tool);

    }

    public void attachTool(Tool tool) {
        parent.attachTool(tool);

    }

    public void clearValue() {
        parent.clearValue();

    }

    public Object getValue() {
        return parent.getValue();

    }
}
