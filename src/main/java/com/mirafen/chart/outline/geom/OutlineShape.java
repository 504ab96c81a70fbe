package com.mirafen.chart.outline.geom;

import com.mirafen.border.AbstractCanvas;
import com.mirafen.border.PointList;
import com.mirafen.chart.outline.scene.Face;
import com.mirafen.chart.outline.scene.Range;
import com.mirafen.chart.outline.scene.RenderContext;
import com.mirafen.chart.outline.scene.SceneNode;
import com.mirafen.chart.outline.scene.Surface;
import com.mirafen.chart.outline.scene.Vector3;
import com.mirafen.core.ObjectStore;

/**
 * A polygon of a 3-D area series extruded in depth: group 0 is its front face (at the range's
 * start z), group 1 its back face (at the range's end z), and a surface holds the walls between
 * neighbouring points.
 */
public class OutlineShape extends SceneNode {

    private final ShapeStyle style = new ShapeStyle();
    private final Surface walls = new Surface();

    private boolean drawWalls;
    private boolean drawFront;
    private boolean drawBack;

    public OutlineShape() {
        this.setGroupCount(2);
    }

    @Override
    public short getType() {
        return 8;
    }

    public ShapeStyle getStyle() {
        return this.style;
    }

    @Override
    public Face frontGroup() {
        return this.getGroup(0);
    }

    @Override
    public Face backGroup() {
        return this.getGroup(1);
    }

    /**
     * Builds the shape from the polygon points (x and y; z is taken from range) and projects it.
     * walls, front and back say which parts are drawn.
     */
    public void build(RenderContext ctx, ObjectStore points, Range range, boolean walls, boolean front,
            boolean back) {
        int count = points.size();
        float z0 = range.getStart().z;
        float z1 = range.getEnd().z;
        Face near = this.frontGroup();
        Face far = this.backGroup();
        near.setVertexCount(count);
        far.setVertexCount(count);
        for (int i = 0; i < count; i += 1) {
            Vector3 p = (Vector3) points.get(i);
            near.vertex(i).set(p.x, p.y, z0);
            // The back face runs the other way round, so that it faces backwards.
            far.vertex(count - 1 - i).set(p.x, p.y, z1);
        }
        this.rasterizeAll(ctx);

        this.drawWalls = walls;
        this.drawFront = front;
        this.drawBack = back;
        this.walls.setStripCount(Math.max(0, count - 1));
        this.walls.renderOutline(ctx, points, range);
    }

    /**
     * Paints the shape in the given layer: the walls behind, then the faces that face the viewer
     * and are drawn. Nothing is painted when the style hides the shape.
     */
    public void applyView(RenderContext ctx, short layer) {
        AbstractCanvas canvas = ctx.canvas();
        if (canvas == null || !this.style.isShown()) {
            return;
        }
        if (this.style.getFill() != null) {
            canvas.applyColor(this.style.getFill());
        }
        if (this.drawWalls) {
            this.walls.render(ctx, layer);
        }
        if (this.drawBack && this.backGroup().isVisible()) {
            canvas.drawShape(this.getPoints(false));
        }
        if (this.drawFront && this.frontGroup().isVisible()) {
            canvas.drawShape(this.getPoints(true));
        }
    }

    /**
     * The screen polygon of the front face, or of the back face.
     */
    public PointList getPoints(boolean front) {
        return front ? this.frontMask(true) : this.backMask(true);
    }

    /**
     * Sorted by the depth of its walls.
     */
    @Override
    public float getDepth() {
        return this.walls.getDepth();
    }
}
