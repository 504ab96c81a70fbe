/*
 * Represents a scene node made of a border strip plus one strip per outline segment, with the
 * strips held in the inherited group list. renderOutline lays out each consecutive pair of points
 * as a strip extruded between the edge's start and end z, then renders the border. render draws
 * the border first and copies its depth, then draws the strips. A hit needs the point inside the
 * border and on some strip.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;
import com.mirafen.core.CellSink;

public class Surface extends SceneNode {

    private Strip border;

    public Surface() {
        this.border = new Strip();
    }

    @Override
    public Copyable newInstance(EvalContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(CellSink from, EvalContext ctx) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void render(RenderContext ctx, short layer) {
        this.border.render(ctx, layer);
        // The node's sort depth comes from the border alone.
        this.depth = this.border.depth;
        int count = this.groupCount();
        for (int i = 0; i < count; i += 1) {
            this.getStrip(i).render(ctx, layer);
        }
        this.groups.trim();
    }

    @Override
    public boolean hitTest(int px, int py) {
        if (this.border.hitTest(px, py)) {
            int count = this.groupCount();
            for (int i = 0; i < count; i += 1) {
                if (this.getStrip(i).hitTest(px, py)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void prepare(RenderContext ctx) {
        int count = this.groupCount();
        for (int i = 0; i < count; i += 1) {
            this.getStrip(i).prepare(ctx);
        }
    }

    public Strip getStrip(int series) {
        return (Strip) this.groups.get(series);
    }

    public int stripCount() {
        return this.groupCount();
    }

    @Override
    public short getType() {
        return 6;
    }

    public void setStripCount(int stripCount) {
        // Unlike setGroupCount, this fills new slots with Strip objects rather than newGroup
        // faces.
        int mcount = this.groupCount();
        if (mcount != stripCount) {
            this.groups.resize(stripCount, true);
            for (int i = mcount; i < stripCount; i += 1) {
                this.groups.set(i, new Strip());
            }
        }
    }

    public void renderOutline(RenderContext ctx, ObjectStore curves, Edge edge) {

        // Needs at least one strip fewer than the number of points; three points use strips 0 and
        // 1. With no points, only the border is rendered.
        float x0 = 0, y0 = 0;
        float z0 = edge.getStart().z;
        float z1 = edge.getEnd().z;

        float x1, y1;
        GROUP:
        for (int i = 0, count = curves.size(); i < count; i += 1) {
            Vector3 wall = this.pointAt(curves, i);

            x1 = wall.x;
            y1 = wall.y;
            // The first point only seeds the previous-point coordinates.
            if (i == 0) {
                x0 = x1;
                y0 = y1;
                continue GROUP;
            }

            Strip strip = this.getStrip(i - 1);
            // Passes eight corners. The segment's ends at z0 come in the order x0, x1, x1, x0,
            // then at z1 as x1, x0, x0, x1. Constant arguments follow.
            strip.layoutQuad(ctx,
                    x0,
                    y0,
                    z0,
                    x1,
                    y1,
                    z0,
                    x1,
                    y1,
                    z0,
                    x0,
                    y0,
                    z0,
                    x1,
                    y1,
                    z1,
                    x0,
                    y0,
                    z1,
                    x0,
                    y0,
                    z1,
                    x1,
                    y1,
                    z1,
                    1f,
                    1f,
                    true,
                    false,
                    false);

            x0 = x1;
            y0 = y1;
        }

        this.border.renderBorder(ctx, edge);
    }

    private Vector3 pointAt(ObjectStore points, int index) {
        // Each element is cast to Vector3, so curves must hold Vector3 objects.
        return (Vector3) points.get(index);
    }
}
