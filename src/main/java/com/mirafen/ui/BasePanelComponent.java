package com.mirafen.ui;

import com.mirafen.Panel;
import com.mirafen.ui2.EventHandler;

public abstract class BasePanelComponent implements EventHandler
{
    public BasePanelComponent(Panel panel)
    {
        this.panel=panel;
    }

    public Panel panel;

    /**
     * panel is null afterwards, so later users must check it.
     */
    public void clearPanel()
    {
        panel = null;
    }

    /**
     * Called once the handler is removed from its panel's adapter: lets go of the panel.
     */
    public void dispose()
    {
        clearPanel();
    }
}
