package com.mirafen.chart.outline.scene;

import com.mirafen.border.AbstractCanvas;

/**
 * What a render pass of the scene needs: the camera whose matrices map model points to the
 * screen, and the canvas the faces are painted on.
 */
public class RenderContext {

    private final Camera camera;

    private AbstractCanvas canvas;

    // One scratch vector per triangle corner, so the three results of transform stay apart.
    private final Vector3[] corners = {new Vector3(), new Vector3(), new Vector3()};

    private final Vector3 projected = new Vector3();

    public RenderContext(AbstractCanvas canvas) {
        this.camera = new Camera();
        this.canvas = canvas;
    }

    public Camera camera() {
        return this.camera;
    }

    public AbstractCanvas canvas() {
        return this.canvas;
    }

    public void setCanvas(AbstractCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Copies point into the scratch vector of the given corner (0 to 2), so that the caller may
     * transform the copy in place without touching the model point.
     */
    public Vector3 transform(int corner, Vector3 point) {
        Vector3 copy = this.corners[corner];
        copy.copyFrom(point);
        return copy;
    }

    /**
     * Maps point to screen coordinates through the camera's current frame. The result vector is
     * reused by the next call.
     */
    public Vector3 project(Vector3 point) {
        this.projected.copyFrom(point);
        this.camera.mapPoint(this.projected);
        return this.projected;
    }
}
