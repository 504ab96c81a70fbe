package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.tool.ComponentHost;
import com.mirafen.tool.PrintableHost;

/**
 * What the field layout tools of a pivot table run in: the component that shows them (and its
 * host) and the settings their messages are looked up with.
 */
public class ToolSession
{
    private final PrintableHost component;
    private final CellContext settings;

    public ToolSession(PrintableHost component, CellContext settings)
    {
        this.component = component;
        this.settings = settings;
    }

    /** The component the tools' dispatcher forwards to. */
    public PrintableHost getComponent()
    {
        return component;
    }

    public ComponentHost getHost()
    {
        return component.getHost();
    }

    public CellContext getSettings()
    {
        return settings;
    }
}
