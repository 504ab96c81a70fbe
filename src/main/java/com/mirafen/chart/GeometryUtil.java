/*
 * Static helpers that place points, boxes and polygons against circles and ellipses given by a
 * center and radii. The side tests sort an angle in degrees, and crossesAtAngle uses that result
 * to pick which intercept test in crossesBetween runs. placeRotated and placeAtLength both end in
 * placeAngled, which snaps a box corner with placeCorner and then moves it with solveOffset and
 * solveCoord. fillArc writes an arc outline into a PointList.
 */
package com.mirafen.chart;

import com.mirafen.border.Box;
import com.mirafen.border.Point2;
import com.mirafen.border.PointList;
import com.mirafen.distribution.DoubleCodec;
import com.mirafen.distribution.Geometry;

/**
* Geometry helpers for shapes placed on ellipses and arcs
*/

public class GeometryUtil extends Geometry {

    /**
     * The tangent length is sqrt(d² - dr²), where d is the center distance and dr the radius
     * difference, and the center-to-center angle is shifted by phi, in or out per inside. Example:
     * centers (0,0) and (30,40) with both radii 10 give dr 0 and length 50.
     */
    public static void computeEndpoints(int cx1, int cy1, int cx2, int cy2, int radius, int radius2, boolean inside, Point2 start, Point2 end) {
        int dr = radius - radius2;
        int length = (int)Math.sqrt((cy2-cy1)*(cy2-cy1) + (cx1-cx2)*(cx1-cx2) - dr*dr);
        double angle = Geometry.angleBetweenPoints(cx2, cy2, cx1, cy1);
        double phi = Geometry.angleBetweenPoints(dr, length, 0, 0);
        if (inside)
            angle -= phi;
        else
            angle += phi;

        start.column = cx1 + (int)Geometry.scaleX(radius, angle);
        start.row    = cy1 + (int)Geometry.scaleY(radius, angle);

        end.column   = cx2 + (int)Geometry.scaleX(radius2, angle);
        end.row      = cy2 + (int)Geometry.scaleY(radius2, angle);
    }

	/**
	 * Subtracts 360 only once, so 400 becomes 40, but 800 stays above 360 and matches nothing.
	 * Boundaries at 45, 135, 225, 315, -45 and -135 are left to isVerticalSide, while 180, 360 and
	 * -180 count here. Angles below -180 match neither test.
	 */
	public static boolean isHorizontalSide(double angle) {
        if (angle > 360) angle -= 360;

		return (angle > -45 && angle < 45) || (angle > 135 && angle < 225) ||
                    (angle > 315 && angle <= 360) || (angle >= -180 && angle < -135);
	}

	public static boolean isVerticalSide(double angle) {
        if (angle > 360) angle -= 360;

		return (angle >= 45 && angle <= 135)  || (angle <= -45 && angle >= -135) ||
                    (angle >= 225 && angle <= 315);
	}

    public static boolean crossesSide(int x, int y, int x2, int y2, int cx, int cy, int radius, int radius2) {
        return crossesBetween(x, y, x2, y2, cx, cy, radius, radius2, x, y,
            cx, cy, false, false);
    }

    /**
     * Takes the ellipse point at angle and its opposite at angle - 180 (truncated to ints). Only
     * test A runs on a horizontal side, and only test B on a vertical one.
     */
    public static boolean crossesAtAngle(int x, int y, int x2, int y2,
        int cx, int cy, int rx, int ry, double angle) {

        double px = cx + Geometry.scaleX(rx, angle);
        double py = cy + Geometry.scaleY(ry, angle);
        int bx = (int)(cx + Geometry.scaleX(rx, angle - 180));
        int by = (int)(cy + Geometry.scaleY(ry, angle - 180));

        boolean onHorizontalSide = isHorizontalSide(angle);
        return crossesBetween(x, y, x2, y2, cx, cy, rx, ry, px, py, bx,
            by, !onHorizontalSide, onHorizontalSide);
    }

    /**
     * Starts true, so the result is true when both tests are skipped. A segment that starts on the
     * center's vertical or horizontal line passes only if its end moves farther from the center
     * along that line. Test B runs only when test A held or was skipped.
     */
    public static boolean crossesBetween(int s, int t, int s2, int t2,
        int cx, int cy, int rx, int ry, double px, double py,
        int bx, int by, boolean ignoreA, boolean ignoreB) {

        boolean fullyEnclosed = true;

        // is line segment a vertical line?
        if (s == cx)
            fullyEnclosed = (t >= cy) ? t2 > t : t2 < t;
        else
        // is line segment a horizontal line?
        if (t == cy)
            fullyEnclosed = (s >= cx) ? s2 > s : s2 < s;
        else {
            if (!ignoreA) {
                int intercept = (int)(((double)(rx*rx) / (ry*ry)) *
                    (py * (t-t2) + cy * t2 - cy * t) / (px - cx) + s);

                fullyEnclosed = (s >= bx) ? s2 > intercept : s2 < intercept;
            }

            if (fullyEnclosed && !ignoreB) {
                int intercept = (int)(((double)(ry*ry) / (rx * rx)) *
                    (px * (s - s2) + cx * s2 - cx * s) / (py - cy) + t);

                fullyEnclosed = (t >= by) ? t2 > intercept : t2 < intercept;
            }
        }

        return fullyEnclosed;
    }

    public static void placeRotated(Box rect, int cx, int cy, int cx2, int cy2,
        double angle) {

        // current distance
        double length = Geometry.distanceBetweenPoints(cx, cy, cx2, cy2);

        placeAtLength(rect, cx, cy, cx2, cy2, length, angle);
    }

    public static void placeAtLength(Box rect, int cx, int cy, int cx2,
        int cy2, double length, double angle) {

        placeAngled(rect, cx, cy, cx2, cy2, length, angle, (int)length,
            (int)length);
    }

    /**
     * After placeCorner, the angle is rounded half away from zero: 44.6 and -44.6 round to 45 and
     * -45 and leave the box where it was placed, while 30 moves it.
     */
    public static void placeAngled(Box rect, int cx, int cy, int cx2, int cy2,
        double length, double angle, int rx, int ry) {

        // put corner on line between cx2, cy2 points
        placeCorner(rect, cx, cy, cx2, cy2);

        // only angles that are not a multiple of 45 degrees, once rounded, are adjusted
        if (((angle <= 0) ? (int) (angle - .5) : (int) (angle + .5)) % 45 != 0) {
            int originX = rect.originX;
            int originY = rect.originY;
            int width = rect.width;
            int height = rect.height;
            double degrees45 = scaleY(length, 45);

            int x, y;
            if (isHorizontalSide(angle)) {
                double value = scaleY(length, angle);
                x = solveOffset(originY, rect.getHalfHeight(), value, degrees45);
                y = solveCoord(originX, width, originX > cx, value >= 0 ? x : x + height, cy, cx, rx, ry);
            } else {
                double value = scaleX(length, angle);
                y = solveOffset(originX, rect.getHalfWidth(), value, degrees45);
                x = solveCoord(originY, height, originY > cy, value >= 0 ? y : y + width, cx, cy, rx, ry);
            }

            // In both branches y holds the column-axis result and x the row-axis result, and
            // setOrigin receives them as (y, x).
            rect.setOrigin(y, x);
        }
    }

    /**
     * Per axis: a smaller center coordinate puts the box's near edge on the second point, an equal
     * one centers the box on it, and a larger one puts the far edge on it. For example, cx 10, cx2
     * 50 and width 20 give originX 50, while cx 90 gives 30.
     */
    public static void placeCorner(Box rect, int cx, int cy, int cx2,
        int cy2) {

        // put corner on line between cx2, cy2 points
        rect.originX = (cx <= cx2) ? (cx!=cx2) ? cx2 : cx2 - rect.getHalfWidth()
            : cx2 - rect.width;
        rect.originY = (cy <= cy2) ? (cy!=cy2) ? cy2 : cy2 - rect.getHalfHeight()
            : cy2 - rect.height;
    }

    // solves the ellipse equation for one coordinate, clamped to s
    public static int solveCoord(int s, int width, boolean ltr, int x, int r,
        int r2, int rx, int ry) {

        // Solves the ellipse for the other coordinate at x, then clamps so that ltr returns at
        // least s and otherwise at most s. Example: rx = ry = 10, r = 0, r2 = 100 and x = 6 give a
        // root of 8 and d = 108, so s = 105 returns 108 and s = 110 returns 110.
        double d = ltr
            ? Math.sqrt(rx * rx - ((double) (rx*rx) / (ry*ry))*(x - r)*(x - r))+r2
            : -Math.sqrt(rx * rx - ((double) (rx*rx) / (ry*ry))*(x - r)*(x - r))+r2-width;

        return (ltr) ? (d <= s) ? s : (int) (d + .5)
            : (d >= s) ? s : (int)(d + .5);
    }

    public static int solveOffset(int origin, int half, double value, double limit) {
        // With origin 100, half 20 and limit 50: value -25 gives 110, 0 gives 120, 25 gives 90 and
        // 50 gives 100.
        return ((value <= 0) ? (int) (origin + (half + value / limit * half) + .5)
            : (int) (origin - (1 - value / limit) * half + .5));
    }

    /**
     * Uses the half width as the radius on both axes and reuses polygon by resetting its count;
     * when exact is set, the center goes in first.
     */
    public static void fillArc(PointList polygon, Box bounds, double start,
        double sweep, boolean exact) {

        // parameters
        int radiusX = bounds.getHalfWidth();
        int cx = bounds.getCenterX();
        int cy = bounds.getCenterY();

        polygon.count = 0;
        if (exact)
			polygon.addPoint(cx, cy);

        // Larger radii take smaller angle steps: radius 50 gives 12 - 5 = 7 before the limits, and
        // Math.max keeps the step at least 3.
        int increment = 12-radiusX/10;
        increment = Math.max(3, DoubleCodec.min(12, increment));

        // outline points
        for (int i=0;;i+=increment) {
            // The angle is capped at start + sweep and the loop stops once i reaches sweep, so the
            // last point lies on the arc's end. Sweep 30 with step 7 gives 0, 7, 14, 21, 28 and
            // then 30. A sweep of 0 or less adds a single point.
            double angle = start + Math.min(i, sweep);

            polygon.addPoint((int)(cx + radiusX * DoubleCodec.cosDegrees(angle) + .5),
                (int)(cy + radiusX * DoubleCodec.sinDegrees(angle) + .5));
            if (!(i < sweep))
            	break;
        }

    }

}
