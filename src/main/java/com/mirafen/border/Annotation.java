/*
 * Declares the contract for a positioned, captioned annotation: caption, integer x/y position,
 * source and target PaletteColor, pinned, visible, selected and locked flags, a refresh call and a
 * string property map.
 */
package com.mirafen.border;

import java.util.HashMap;

public interface Annotation
{
    public void setCaption(String caption);
    public String getCaption();
    public PaletteColor getTarget();
    public void setSource(PaletteColor source);
    public boolean isPinned();
    public boolean isVisible();
    public void refresh();
    public void setPinned(boolean pinned);
    public boolean isSelected();
    public int getX();
    public void setX(int x);
    public int getY();
    public void setY(int y);
    public void setTarget(PaletteColor target);
    public boolean isLocked();
    public HashMap<String, String> getProperties();
}
