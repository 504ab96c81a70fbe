package com.mirafen.drawing;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

/**
 * A linear gradient: colour stops at positions 0 to 1 along a direction given as an angle in
 * degrees (0 runs left to right, 90 top to bottom, as in DrawingML's a:lin).
 */
public class GradientFill {
    /**
     * One colour stop; argb keeps the alpha in its top byte.
     */
    public static final class Stop {
        public final double position;
        public final int argb;

        public Stop(double position, int argb) {
            this.position = position;
            this.argb = argb;
        }
    }

    private final ArrayList<Stop> stops = new ArrayList<Stop>();
    private double angle;
    private boolean scaled;

    public GradientFill() {
    }

    /**
     * Two stops: start colour at 0 and end colour at 1.
     */
    public GradientFill(int startArgb, int endArgb, double angle) {
        addStop(0, startArgb);
        addStop(1, endArgb);
        this.angle = angle;
    }

    /**
     * Stops are kept ordered by position; a stop at the same position as an existing one goes
     * after it, which makes a hard colour edge.
     */
    public void addStop(double position, int argb) {
        double p = Math.max(0, Math.min(1, position));
        int i = stops.size();
        while (i > 0 && stops.get(i - 1).position > p) {
            i--;
        }
        stops.add(i, new Stop(p, argb));
    }

    public int getStopCount() {
        return stops.size();
    }

    public Stop getStop(int index) {
        return stops.get(index);
    }

    public double getAngle() {
        return angle;
    }

    public void setAngle(double angle) {
        this.angle = angle;
    }

    public boolean isScaled() {
        return scaled;
    }

    public void setScaled(boolean scaled) {
        this.scaled = scaled;
    }

    /**
     * The colour at position t, interpolated channel by channel (alpha included) between the two
     * stops around t. Before the first stop the first colour holds, after the last the last.
     */
    public int colorAt(double t) {
        if (stops.isEmpty()) {
            return 0;
        }
        Stop first = stops.get(0);
        if (t <= first.position) {
            return first.argb;
        }
        for (int i = 1; i < stops.size(); i++) {
            Stop hi = stops.get(i);
            if (t <= hi.position) {
                Stop lo = stops.get(i - 1);
                double span = hi.position - lo.position;
                return span <= 0 ? hi.argb : mix(lo.argb, hi.argb, (t - lo.position) / span);
            }
        }
        return stops.get(stops.size() - 1).argb;
    }

    static int mix(int a, int b, double f) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cb = (b >>> shift) & 0xFF;
            result |= ((int) Math.round(ca + (cb - ca) * f) & 0xFF) << shift;
        }
        return result;
    }

    /**
     * Start and end of the gradient line for the bounds: through the centre along the angle,
     * reaching the edges that the direction points to.
     */
    public Point2D[] linePoints(Rectangle2D bounds) {
        double rad = Math.toRadians(angle);
        double dx = Math.cos(rad) * bounds.getWidth() / 2;
        double dy = Math.sin(rad) * bounds.getHeight() / 2;
        double cx = bounds.getCenterX();
        double cy = bounds.getCenterY();
        return new Point2D[] { new Point2D.Double(cx - dx, cy - dy), new Point2D.Double(cx + dx, cy + dy) };
    }

    /**
     * A paint for the bounds. A single stop, or bounds too small for a direction, paint the
     * colour at position 0.
     */
    public Paint createPaint(Rectangle2D bounds) {
        Point2D[] line = linePoints(bounds);
        return createPaint(line[0], line[1]);
    }

    /**
     * A paint from start (position 0) to end (position 1) in device coordinates.
     */
    public Paint createPaint(Point2D start, Point2D end) {
        if (stops.size() < 2 || start.distance(end) < 1e-9) {
            return new Color(colorAt(0), true);
        }
        // LinearGradientPaint needs strictly rising fractions from 0 to 1: equal positions are
        // nudged apart and the ends are pinned with the end colours.
        ArrayList<Float> fractions = new ArrayList<Float>();
        ArrayList<Color> colors = new ArrayList<Color>();
        Stop first = stops.get(0);
        Stop last = stops.get(stops.size() - 1);
        if (first.position > 0) {
            fractions.add(0f);
            colors.add(new Color(first.argb, true));
        }
        for (Stop s : stops) {
            float f = (float) s.position;
            if (!fractions.isEmpty() && f <= fractions.get(fractions.size() - 1)) {
                f = Math.nextUp(fractions.get(fractions.size() - 1));
            }
            if (f > 1f) {
                break;
            }
            fractions.add(f);
            colors.add(new Color(s.argb, true));
        }
        if (fractions.get(fractions.size() - 1) < 1f) {
            fractions.add(1f);
            colors.add(new Color(last.argb, true));
        }
        float[] fr = new float[fractions.size()];
        for (int i = 0; i < fr.length; i++) {
            fr[i] = fractions.get(i);
        }
        return new LinearGradientPaint(start, end, fr, colors.toArray(new Color[0]),
                MultipleGradientPaint.CycleMethod.NO_CYCLE);
    }
}
