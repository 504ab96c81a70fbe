package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.tool.ComponentHost;

/**
 * What the field layout tools of a pivot table run in: the component host that shows them and
 * the settings their messages are looked up with.
 */
public class ToolSession
{
    private final ComponentHost host;
    private final CellContext settings;

    public ToolSession(ComponentHost host, CellContext settings)
    {
        this.host = host;
        this.settings = settings;
    }

    public ComponentHost getHost()
    {
        return host;
    }

    public CellContext getSettings()
    {
        return settings;
    }
}
