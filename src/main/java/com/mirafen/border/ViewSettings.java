/*
 * Declares settable view properties: title, source PaletteColor, integer width and height,
 * editable, locked, hidden and read-only flags, and a string property map.
 */
package com.mirafen.border;

import java.util.HashMap;

public interface ViewSettings {

    public void setTitle(String caption);

    public String getTitle();

    public void setSource(PaletteColor source);

    public void setEditable(boolean editable);

    public boolean isEditable();

    public void setLocked(boolean locked);

    public boolean isLocked();

    public void setHidden(boolean hidden);

    public boolean isHidden();

    /**
     * setReadOnly and setEditable are separate setters, and the interface does not relate them.
     */
    public void setReadOnly(boolean readOnly);

    public void setWidth(int width);

    public int getWidth();

    public boolean isReadOnly();

    public void setHeight(int height);

    public int getHeight();

    public HashMap<String, String> getProperties();

}
