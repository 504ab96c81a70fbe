/*
 * Declares the contract for a named, indexed cell with input and output PaletteColor, a FillInfo
 * type, a FillStyle and a double scale, plus enabled, dirty, visibility and selection flags and a
 * refresh call.
 */
package com.mirafen.border;

import com.mirafen.drawing.FillStyle;
import com.mirafen.drawing.FillInfo;

public interface Cell
{
    public void setName(String name);
    public String getName();
    public FillInfo getType();
    public PaletteColor getInput();
    public PaletteColor getOutput();
    public void setInput(PaletteColor range);
    public boolean isLocked();
    public boolean isVisible();
    public boolean isHidden();
    public boolean isSelected();
    /**
     * Unlike setInput, this setter supplies an int type code, a range color and a label color in
     * one call.
     */
    public void setRange(int type, PaletteColor range, PaletteColor label);
    public boolean isDirty();
    public int getIndex();
    public boolean isEnabled();
    public void refresh();
    public double getScale();
    public void setScale(double scale);
    public FillStyle getStyle();
    public void setStyle(FillStyle style);
}
