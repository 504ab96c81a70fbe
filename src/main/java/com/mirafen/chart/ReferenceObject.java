package com.mirafen.chart;

import com.mirafen.border.Box;

/**
 * Geometry of a round (pie or doughnut) series: the ellipse's centre and radii in device pixels,
 * the box it fills, and the middle angle of each point's slice in degrees, clockwise from the x
 * axis as screen coordinates run.
 */
public class ReferenceObject {

    public int centerX;
    public int centerY;
    public int radiusX;
    public int radiusY;

    /** The box of the ellipse. */
    public final Box area = new Box();

    private double[] angles = new double[0];

    /**
     * Sets the middle angle of the slice of point index.
     */
    public void setAngle(int index, double degrees) {
        if (index >= this.angles.length) {
            this.angles = java.util.Arrays.copyOf(this.angles, index + 1);
        }
        this.angles[index] = degrees;
    }

    /**
     * The middle angle of the slice of point index; 0 for a point without a slice.
     */
    public double getAngle(int index) {
        return index >= 0 && index < this.angles.length ? this.angles[index] : 0;
    }
}
