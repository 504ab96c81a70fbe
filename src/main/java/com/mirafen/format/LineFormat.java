package com.mirafen.format;

import com.mirafen.border.ColorType;
import com.mirafen.border.PaletteColor;
import com.mirafen.border.TransformColor;

import java.util.HashMap;

/**
 * The line of a chart element as chart XML reads and writes it. It stays automatic until one of
 * its settings is made. Width is in EMU; dash styles are 1 solid, 2 dot, 3 sysDash, 4 dash,
 * 5 dashDot, 6 lgDash, 7 lgDashDot, 8 lgDashDotDot, 9 sysDashDotDot. The extra map keeps raw
 * a:ln attributes (cap, cmpd, algn) and raw effect XML by tag name.
 */
public class LineFormat {
    private boolean automatic = true;
    private boolean none;
    private boolean round;
    private int width;
    private int dashStyle = 1;
    private PaletteColor color = new PaletteColor(true);
    private String lineXml;
    private final HashMap<String, String> extraXml = new HashMap<String, String>();

    public boolean isAutomatic() {
        return automatic;
    }

    public boolean isNone() {
        return none;
    }

    public void setNoLine() {
        none = true;
        automatic = false;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        automatic = false;
    }

    public PaletteColor getColor() {
        return color;
    }

    /**
     * A colour makes the line visible and drops a gradient line fill.
     */
    public void setColor(PaletteColor color) {
        this.color = color;
        none = false;
        lineXml = null;
        automatic = false;
    }

    /**
     * A system colour (such as windowText) follows the viewer's settings.
     */
    public boolean usesSystemColor() {
        return color instanceof TransformColor && ((TransformColor) color).colorType == ColorType.sysClr;
    }

    /**
     * The dash style.
     */
    public int getX() {
        return dashStyle;
    }

    public void setDashStyle(int dashStyle) {
        this.dashStyle = dashStyle;
        automatic = false;
    }

    public boolean isRound() {
        return round;
    }

    public void setRound(boolean round) {
        this.round = round;
        automatic = false;
    }

    /**
     * The raw a:gradFill XML of a gradient line, or null.
     */
    public String getLineXml() {
        return lineXml;
    }

    public void setGradientXml(String gradientXml) {
        lineXml = gradientXml;
        none = false;
        automatic = false;
    }

    public HashMap getExtraXml() {
        return extraXml;
    }

    public HashMap getAttributes() {
        return extraXml;
    }
}
