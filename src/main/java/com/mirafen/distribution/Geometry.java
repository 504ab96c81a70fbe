package com.mirafen.distribution;

import com.mirafen.border.Point2;
import com.mirafen.core.Composite;

/**
 * Geometry contains basic geometry methods.
 */
public class Geometry extends Composite {



    public static double scaleY(double length, double angle) {
        return length * DoubleCodec.sin(angle);
    }

    public static double angleBetweenPoints(int x1, int y1, int x2, int y2) {
        // Angle in degrees, from -180 to 180, of the direction from point 2 to point 1.
        return Math.atan2(y1 - y2, x1 - x2) * 180.0 / Math.PI;
    }

    public static double vectorLength(int x, int y) {
        return Math.sqrt(x * x + y * y);
    }

    public static double scaleX(double length, double angle) {
        return length * DoubleCodec.cos(angle);
    }

    /**
     * Endpoints lie length/2 either side of the center. y is added for p1 and subtracted for p2,
     * and the int casts truncate toward zero.
     */
    public static void setLineEndpoints(int centerX, int centerY, double length, double angle, Point2 p1, Point2 p2) {
        double d = length / 2.0;
        double x = d * DoubleCodec.cos(angle);
        double y = d * DoubleCodec.sin(angle);
    
        p1.set((int) (centerX - x), (int) (centerY + y));
        p2.set((int) (centerX + x), (int) (centerY - y));
    }

    public static double distanceBetweenPoints(int x1, int y1, int x2, int y2) {
        return vectorLength(x1 - x2, y1 - y2);
    }

    /**
     * True when (x2, y2) lies at least as far out as (startX, startY) along the direction of
     * angle (degrees) from the centre of an ellipse with the given radii, both distances measured
     * in radii; the pointer then moves outward, the same way as angle.
     */
    public static boolean isSameDirection(int startX, int startY, int x2, int y2, int originX, int originY,
            int radiusX, int radiusY, double angle) {
        double cos = Math.cos(Math.toRadians(angle)) / Math.max(1, radiusX);
        double sin = Math.sin(Math.toRadians(angle)) / Math.max(1, radiusY);
        double start = (startX - originX) * cos + (startY - originY) * sin;
        double end = (x2 - originX) * cos + (y2 - originY) * sin;
        return end >= start;
    }
    
    

}
