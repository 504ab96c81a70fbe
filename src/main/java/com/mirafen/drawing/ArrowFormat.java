package com.mirafen.drawing;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * The pen of a line: colour, width, dash style and the arrow heads at its two ends.
 * Arrow head types: 0 none, 1 triangle, 2 stealth (notched triangle), 3 diamond, 4 oval, 5 open.
 * Head width and length: 0 narrow/short, 1 medium, 2 wide/long.
 * Dash styles (lineMode) as in DrawingML presets: 1 solid, 2 dot, 3 sysDash, 4 dash, 5 dashDot,
 * 6 lgDash, 7 lgDashDot, 8 lgDashDotDot, 9 sysDashDotDot.
 */
public class ArrowFormat {
    /**
     * ARGB colour of the line and of filled heads.
     */
    public int color = 0xFF000000;
    /**
     * Line width in EMU (12700 per point); the default is 0.75 point.
     */
    public int size = 9525;
    public int lineStart;
    public int lineEnd;
    public int lineMode = 1;
    public int startWidth = 1;
    public int startLength = 1;
    public int endWidth = 1;
    public int endLength = 1;

    public void copyFrom(ArrowFormat other) {
        color = other.color;
        size = other.size;
        lineStart = other.lineStart;
        lineEnd = other.lineEnd;
        lineMode = other.lineMode;
        startWidth = other.startWidth;
        startLength = other.startLength;
        endWidth = other.endWidth;
        endLength = other.endLength;
    }

    public int getColor() {
        return color;
    }

    public int getSize() {
        return size;
    }

    public int getStartType() {
        return lineStart;
    }

    public int getEndType() {
        return lineEnd;
    }

    public int getStartWidth() {
        return startWidth;
    }

    public int getStartLength() {
        return startLength;
    }

    public int getEndWidth() {
        return endWidth;
    }

    public int getEndLength() {
        return endLength;
    }

    /**
     * The dash lengths of a style in multiples of the line width; null for a solid line.
     */
    static float[] dashPattern(int mode) {
        switch (mode) {
        case 2:
            return new float[] { 1, 1 };
        case 3:
            return new float[] { 3, 1 };
        case 4:
            return new float[] { 4, 3 };
        case 5:
            return new float[] { 4, 3, 1, 3 };
        case 6:
            return new float[] { 8, 3 };
        case 7:
            return new float[] { 8, 3, 1, 3 };
        case 8:
            return new float[] { 8, 3, 1, 3, 1, 3 };
        case 9:
            return new float[] { 3, 1, 1, 1, 1, 1 };
        default:
            return null;
        }
    }

    /**
     * The stroke for this pen, with the width scaled to device units (unitsPerSize device units
     * per EMU). Lines are at least one device unit wide; dashes scale with the width.
     */
    public Stroke createStroke(double unitsPerSize) {
        float width = (float) Math.max(1.0, size * unitsPerSize);
        float[] dash = dashPattern(lineMode);
        if (dash == null) {
            return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        }
        for (int i = 0; i < dash.length; i++) {
            dash[i] *= width;
        }
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f);
    }
}
