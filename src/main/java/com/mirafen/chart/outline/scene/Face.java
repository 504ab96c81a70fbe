/*
 * Represents one polygon of a scene node: its 3D vertices, the integer screen outline they project
 * to, and a visibility flag. rasterize rebuilds the outline and sets visibility from a back-face
 * test on the first three vertices. hitTest then checks points against that outline, so it
 * reflects the latest rasterize.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.border.PointList;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;
import com.mirafen.core.CellSink;

public class Face extends Composite {

    private ObjectStore vertices = new ObjectStore(Vector3.class);

    private PointList mask;

    private boolean visible;

    SceneNode owner;

    Face(SceneNode owner) {
        this(owner, 4);
    }

    Face(SceneNode owner, int vertexCount) {
        this.setVertexCount(vertexCount);

        this.mask = new PointList();
        this.owner = owner;
    }

    @Override
    public Copyable newInstance(EvalContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CellSink from, EvalContext ctx) {
        throw new UnsupportedOperationException();
    }

    public void copyFrom(Face src) {
        // Copies only visibility and the screen outline; the vertices keep their own values.
        this.visible = src.visible;
        this.mask.setFrom(src.mask);
    }

    public void setMidpoint(Vector3 mid) {
        // Uses vertex 0 and the vertex halfway round. With four vertices that is vertex 2, the
        // opposite corner of a quad.
        mid.midpoint(this.vertex(0), vertex(vertexCount() / 2));
    }

    public Vector3 getOrigin() {
        return this.vertex(0);
    }

    public Vector3 getTerminus() {
        return vertex(vertexCount() - 1);
    }

    public Vector3 vertex(int index) {
        return (Vector3) this.vertices.get(index);
    }

    public int vertexCount() {
        return this.vertices.size();
    }

    public void setVertexCount(int vertexCount) {
        int ncurve = this.vertexCount();
        // Only slots past the old count receive new vectors.
        if (ncurve != vertexCount) {
            this.vertices.resize(vertexCount, true);
            for (int i = ncurve; i < vertexCount; i += 1) {
                this.vertices.set(i, new Vector3());
            }
        }
    }

    public boolean hitTest(int x, int y) {
        return (this.visible) && this.mask.containsPoint(x, y);
    }

    PointList getMask() {
        return this.mask;
    }

    Vector3 buildTriangle(RenderContext ctx, boolean isTransform) {
        Camera cam = ctx.camera();

        Face face = this.owner.adopt(this);
        Vector3 a = ctx.transform(0, face.vertex(0));
        Vector3 b = ctx.transform(1, face.vertex(1));
        Vector3 c = ctx.transform(2, face.vertex(2));

        if (isTransform) {
            cam.applyWorld(a);
            cam.applyWorld(b);
            cam.applyWorld(c);
        }
        else {
            cam.applyBounds(a);
            cam.applyBounds(b);
            cam.applyBounds(c);
        }

        // Overwrites a with the unit normal (b - a) x (c - b), so the returned vector is that
        // normal rather than a vertex. A degenerate triangle gives a zero normal.
        Vector3.computeNormal(a, b, c);
        return a;
    }

    public boolean isVisible() {
        return this.visible;
    }

    void setVertex(int index, Vector3 vertex) {
        this.setVertex(index, vertex.x, vertex.y, vertex.z);
    }

    void setVertex(int index, float x, float y, float z) {
        this.vertex(index).set(x, y, z);
    }

    void setVisible(boolean visible) {
        this.visible = visible;
    }

    void rasterize(RenderContext ctx) {
        this.visible = false;

        int count = this.vertexCount();
        // A face with fewer than three vertices stays invisible but still gets an outline. A zero
        // normal z also leaves the face invisible.
        if (count > 2) {
            Vector3 N = this.buildTriangle(ctx, false);
            this.visible = N.z > 0;
        }

        // Resetting the count first makes the new outline replace the previous one. Coordinates
        // are truncated toward zero.
        this.mask.count = 0;

        for (int i = 0; i < count; i += 1) {
            Vector3 point = ctx.project(this.vertex(i));
            int px = (int) point.x;
            int py = (int) point.y;
            this.mask.addPoint(px, py);
        }
    }

    void markPixel(int px, int py) {
        this.mask.translate(px, py);
    }

}
