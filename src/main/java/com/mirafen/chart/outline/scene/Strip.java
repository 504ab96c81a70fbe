package com.mirafen.chart.outline.scene;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.PointList;

/**
 * One wall piece of a surface: a hexahedron given by a front quad (corners 0 to 3) and a back
 * quad (corners 4 to 7, corner 4 behind 1, 5 behind 0, 6 behind 3 and 7 behind 2). Groups 0 and
 * 1 are the front and back caps, groups 2 to 5 the sides joining them.
 */
public class Strip extends SceneNode {

    private static final int[][] FACES = {
            {0, 1, 2, 3},
            {4, 5, 6, 7},
            {0, 1, 4, 5},
            {2, 3, 6, 7},
            {1, 2, 7, 4},
            {3, 0, 5, 6},
    };

    private final Vector3[] corners = new Vector3[8];

    private final Vector3 center = new Vector3();

    private boolean sides;
    private boolean frontCap;
    private boolean backCap;

    public Strip() {
        super(FACES.length);
        for (int i = 0; i < this.corners.length; i += 1) {
            this.corners[i] = new Vector3();
        }
    }

    @Override
    public short getType() {
        return 7;
    }

    /**
     * Sets the eight corners. scaleX and scaleY shrink (below 1) or widen the piece around its
     * centre on x and y; sides, frontCap and backCap say which faces take part in drawing and
     * hit testing.
     */
    public void layoutQuad(RenderContext ctx,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float x4, float y4, float z4, float x5, float y5, float z5,
            float x6, float y6, float z6, float x7, float y7, float z7,
            float scaleX, float scaleY, boolean sides, boolean frontCap, boolean backCap) {
        this.corners[0].set(x0, y0, z0);
        this.corners[1].set(x1, y1, z1);
        this.corners[2].set(x2, y2, z2);
        this.corners[3].set(x3, y3, z3);
        this.corners[4].set(x4, y4, z4);
        this.corners[5].set(x5, y5, z5);
        this.corners[6].set(x6, y6, z6);
        this.corners[7].set(x7, y7, z7);

        if (scaleX != 1f || scaleY != 1f) {
            float cx = 0, cy = 0;
            for (Vector3 c : this.corners) {
                cx += c.x / 8;
                cy += c.y / 8;
            }
            for (Vector3 c : this.corners) {
                c.x = cx + (c.x - cx) * scaleX;
                c.y = cy + (c.y - cy) * scaleY;
            }
        }

        this.sides = sides;
        this.frontCap = frontCap;
        this.backCap = backCap;
        this.placeFaces();
        this.rasterize(ctx);
    }

    /**
     * Lays the piece out as the outline of an edge: a flat wall from the edge's start to its end
     * in x and y, extruded over the edge's z range, all sides drawn.
     */
    public void renderBorder(RenderContext ctx, Edge edge) {
        Vector3 s = edge.getStart();
        Vector3 e = edge.getEnd();
        this.layoutQuad(ctx,
                s.x, s.y, s.z, e.x, e.y, s.z, e.x, e.y, s.z, s.x, s.y, s.z,
                e.x, e.y, e.z, s.x, s.y, e.z, s.x, s.y, e.z, e.x, e.y, e.z,
                1f, 1f, true, true, true);
    }

    /**
     * Layer 0 fills the visible faces, any other layer strokes their outlines. The depth, the
     * sort key of the node, is the camera depth of the piece's centre.
     */
    @Override
    public void render(RenderContext ctx, short layer) {
        this.center.set(0, 0, 0);
        for (Vector3 c : this.corners) {
            this.center.x += c.x / 8;
            this.center.y += c.y / 8;
            this.center.z += c.z / 8;
        }
        this.depth = ctx.camera().depthOf(this.center);

        AbstractCanvas canvas = ctx.canvas();
        if (canvas == null) {
            return;
        }
        int count = this.groupCount();
        for (int i = 0; i < count; i += 1) {
            Face face = this.getGroup(i);
            if (face.isVisible()) {
                PointList mask = face.getMask();
                if (layer == 0) {
                    canvas.drawShape(mask);
                }
                else {
                    canvas.strokeShape(mask);
                }
            }
        }
    }

    /**
     * Rebuilds each face's screen mask; a face left out by the layout flags stays hidden.
     */
    private void rasterize(RenderContext ctx) {
        int count = this.groupCount();
        for (int i = 0; i < count; i += 1) {
            Face face = this.getGroup(i);
            face.rasterize(ctx);
            if (!this.takesPart(i)) {
                face.setVisible(false);
            }
        }
    }

    private boolean takesPart(int group) {
        return group == 0 ? this.frontCap : group == 1 ? this.backCap : this.sides;
    }

    private void placeFaces() {
        for (int i = 0; i < FACES.length; i += 1) {
            Face face = this.getGroup(i);
            int[] order = FACES[i];
            for (int k = 0; k < order.length; k += 1) {
                face.setVertex(k, this.corners[order[k]]);
            }
        }
    }
}
