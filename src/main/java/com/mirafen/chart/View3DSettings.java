/*
 * Keeps the 3-D view settings with their starting values, and every integer setter pins its
 * argument into a fixed range through clamp, so the getters only return values within those
 * ranges; the right-angle flag is stored as given.
 */
package com.mirafen.chart;

/**
 * The c:view3D settings of a chart: rotation, height and depth percentages, right-angle axes and
 * perspective. Values are kept in the ranges the chart schema allows.
 */
public class View3DSettings {

    private int rotationX = 15;
    private int rotationY = 20;
    private int heightPercent = 100;
    private int depthPercent = 100;
    private boolean rightAngleAxes = true;
    private int perspective = 30;

    public void setRotationX(int value) {
        // Out-of-range input is pinned, not rejected: 120 becomes 90 and -100 becomes -90.
        this.rotationX = clamp(value, -90, 90);
    }

    public int getRotationX() {
        return rotationX;
    }

    public void setRotationY(int value) {
        this.rotationY = clamp(value, 0, 360);
    }

    public int getRotationY() {
        return rotationY;
    }

    public void setHeightPercent(int value) {
        this.heightPercent = clamp(value, 5, 500);
    }

    public int getHeightPercent() {
        return heightPercent;
    }

    public void setDepthPercent(int value) {
        // Depth allows 20 to 2000, so setDepthPercent(10) stores 20.
        this.depthPercent = clamp(value, 20, 2000);
    }

    public int getDepthPercent() {
        return depthPercent;
    }

    public void setRightAngleAxes(boolean value) {
        this.rightAngleAxes = value;
    }

    public boolean isRightAngleAxes() {
        return rightAngleAxes;
    }

    public void setPerspective(int value) {
        this.perspective = clamp(value, 0, 240);
    }

    public int getPerspective() {
        return perspective;
    }

    /**
     * Takes the upper bound first, then the lower: clamp(300, 0, 240) gives min(240, 300) = 240,
     * then max(0, 240) = 240.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
