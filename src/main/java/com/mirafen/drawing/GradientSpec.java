package com.mirafen.drawing;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * One end of a two-colour gradient, as a point in the shape given in fractions of its width and
 * height (0,0 is the top left corner).
 */
public abstract class GradientSpec {
    public final double x;
    public final double y;

    protected GradientSpec(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * The point in device coordinates for the bounds.
     */
    public Point2D pointIn(Rectangle2D bounds) {
        return new Point2D.Double(bounds.getX() + x * bounds.getWidth(), bounds.getY() + y * bounds.getHeight());
    }

    /**
     * Where the first colour is full.
     */
    public static final class Start extends GradientSpec {
        public Start(double x, double y) {
            super(x, y);
        }
    }

    /**
     * Where the second colour is full.
     */
    public static final class End extends GradientSpec {
        public End(double x, double y) {
            super(x, y);
        }
    }
}
