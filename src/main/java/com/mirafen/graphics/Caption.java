package com.mirafen.graphics;

import com.mirafen.border.PaletteColor;

import java.util.HashMap;

/**
 * An editable caption of a chart part: its text, its position, and the color it takes from a
 * source color (target is the color shown, pinned when it is the default one).
 */
public interface Caption
{
    String getCaption();

    void setCaption(String caption);

    int getX();

    void setX(int x);

    int getY();

    void setY(int y);

    PaletteColor getTarget();

    void setTarget(PaletteColor color);

    void setSource(PaletteColor color);

    boolean isPinned();

    void setPinned(boolean pinned);

    boolean isVisible();

    boolean isLocked();

    boolean isSelected();

    /**
     * Marks the caption as set.
     */
    void refresh();

    HashMap<String, String> getProperties();
}
