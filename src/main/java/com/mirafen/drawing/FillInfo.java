package com.mirafen.drawing;

import java.awt.Color;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/**
 * A finished fill description, built by FillBuilder. A gradient runs from the start point to the
 * end point; its variant index picks the colour order: 0 foreground to background, 1 background
 * to foreground, 2 foreground in both ends with background in the middle, 3 the reverse of 2.
 */
public class FillInfo {
    private final FillType fillType;
    private final FillSource source;
    private final Color foreground;
    private final Color background;
    private final GradientSpec.Start start;
    private final GradientSpec.End end;
    private final int index;

    FillInfo(FillType fillType, FillSource source, Color foreground, Color background, GradientSpec.Start start,
            GradientSpec.End end, int index) {
        this.fillType = fillType;
        this.source = source;
        this.foreground = foreground;
        this.background = background;
        this.start = start;
        this.end = end;
        this.index = index;
    }

    public FillType getFillType() {
        return fillType;
    }

    public FillSource getSource() {
        return source;
    }

    public Color getForeground() {
        return foreground;
    }

    /**
     * With one colour the background is the foreground made fully transparent.
     */
    public Color getBackground() {
        if (source == FillSource.OneColor) {
            return new Color(foreground.getRGB() & 0x00FFFFFF, true);
        }
        return background;
    }

    public int getIndex() {
        return index;
    }

    /**
     * The gradient along the line from start to end, position 0 at the start point.
     */
    public GradientFill toGradient() {
        int a = foreground.getRGB();
        int b = getBackground().getRGB();
        if (index == 1 || index == 3) {
            int t = a;
            a = b;
            b = t;
        }
        GradientFill gradient = new GradientFill();
        gradient.addStop(0, a);
        if (index >= 2) {
            gradient.addStop(0.5, b);
            gradient.addStop(1, a);
        } else {
            gradient.addStop(1, b);
        }
        return gradient;
    }

    /**
     * The paint for an area with the given bounds: nothing for no fill, the foreground for a
     * solid fill, the gradient between the start and end points otherwise.
     */
    public Paint createPaint(Rectangle2D bounds) {
        switch (fillType) {
        case None:
            return null;
        case Gradient:
            return toGradient().createPaint(start.pointIn(bounds), end.pointIn(bounds));
        default:
            return foreground;
        }
    }
}
