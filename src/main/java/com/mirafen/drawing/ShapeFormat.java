package com.mirafen.drawing;

import com.mirafen.format.FillFormat;
import com.mirafen.format.LineFormat;

/**
 * The shape properties of a chart element (c:spPr): its fill, its line and its shadow. Elements
 * without a fill or a line report that through hasFill and hasLine. getLine and getLineStyle
 * return the same line.
 */
public interface ShapeFormat {
    boolean hasFill();

    FillFormat getFill();

    boolean hasLine();

    LineFormat getLine();

    LineFormat getLineStyle();

    boolean hasShadow();

    void setShadow(boolean shadow);

    /**
     * The a:effectLst XML read with the shadow, or null for the default shadow.
     */
    String getEffectsXml();

    void setShadowXml(String effectsXml);

    /**
     * Sets the fill and line that the element has before any XML is read.
     */
    void initDefaults();

    boolean isDefault();
}
