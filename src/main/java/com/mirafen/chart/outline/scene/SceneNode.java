/*
 * Serves as the base for drawable scene objects. Each node owns a list of faces (groups), cell
 * attributes and a depth used to order nodes. rasterizeAll projects every face and updates its
 * visibility and outline, which hitTest and selectedMask then read. The render, prepare, commit
 * and layout hooks do nothing here, and group accessors such as frontGroup return null, so
 * subclasses supply them.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.border.PointList;
import com.mirafen.core.Composite;
import com.mirafen.core.NodeArray;
import com.mirafen.core.CellSink;

public abstract class SceneNode extends Composite implements Renderable {

    CellAttributes format;
    float depth;

    /**
     * Initialised before the constructor body runs, so the constructor's setGroupCount call can
     * resize it.
     */
    protected NodeArray groups = new NodeArray(Composite.class);

    protected SceneNode() {
        this(0);
    }

    protected SceneNode(int groupCount) {
        this.setGroupCount(groupCount);

        this.format = new CellAttributes();
    }

    public abstract short getType();

    public void copyFrom(SceneState surface) {

        // Resizes this node's faces to match the source, then copies each face's visibility and
        // outline but not its vertices.
        this.setGroupCount(surface.groupCount());

        for (int i = 0; i < surface.groupCount(); i += 1) {
            Face target = this.getGroup(i);
            Face source = surface.getGroup(i);
            target.copyFrom(source);
        }
    }

    public void render(RenderContext ctx, short layer) {
    }

    @Override
    public int compare(CellSink value) {
        // Returns 1 when this node has the smaller depth, -1 when the larger, and 0 when equal, so
        // an ascending sort puts the deepest node first. Depth 2 against 5 gives 1. A NaN depth on
        // either side gives -1.
        double vc = ((SceneNode) value).depth;
        return this.depth < vc ? 1 : (this.depth <= vc) ? 0 : -1;
    }

    @Override
    public boolean hitTest(int px, int py) {
        int count = groupCount();
        for (int i = 0; i < count; i += 1) {
            if (this.getGroup(i).hitTest(px, py)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void prepare(RenderContext ctx) {
    }

    @Override
    public void commit(RenderContext ctx) {
    }

    public Face frontGroup() {
        return null;
    }

    public PointList frontMask(boolean visible) {
        // Each mask accessor ignores its flag and reads the matching group. With this class's null
        // groups, that throws a NullPointerException unless a subclass overrides the group
        // accessor.
        return this.frontGroup().getMask();
    }

    public Face backGroup() {
        return null;
    }

    public PointList backMask(boolean visible) {
        return this.backGroup().getMask();
    }

    public Face getGroup(int index) {
        return (Face) this.groups.get(index);
    }

    public int groupCount() {
        return this.groups.size();
    }

    public PointList selectedMask() {
        // Returns the outline of the first visible face in index order, or null when no face is
        // visible.
        int count = this.groupCount();
        for (int i = 0; i < count; i += 1) {
            Face source = this.getGroup(i);
            if (source.isVisible()) {
                return source.getMask();
            }
        }

        return null;
    }

    public Face topGroup() {
        return null;
    }

    public PointList topMask(boolean visible) {
        return this.topGroup().getMask();
    }

    public Face bottomGroup() {
        return null;
    }

    public PointList bottomMask(boolean visible) {
        return this.bottomGroup().getMask();
    }

    public CellAttributes getFormat() {
        return this.format;
    }

    public Face leftGroup() {
        return null;
    }

    public PointList leftMask(boolean visible) {
        return this.leftGroup().getMask();
    }

    public Face rightGroup() {
        return null;
    }

    public PointList rightMask(boolean visible) {
        return this.rightGroup().getMask();
    }

    @Override
    public float getDepth() {
        return this.depth;
    }

    public void layout(RenderContext ctx, float ax, float ay, float az, float bx, float by, float bz, float cx, float cy, boolean isSynthetic, boolean isBound, boolean verifyFlag) {
    }

    public void setGroupCount(int faceCount) {
        int ncurve = this.groupCount();
        if (ncurve != faceCount) {
            this.groups.resize(faceCount, true);
            for (int i = ncurve; i < faceCount; i += 1) {
                // New slots come from newGroup, which subclasses can override to supply another
                // face type.
                this.groups.set(i, this.newGroup());
            }
        }
    }

    public void rasterizeAll(RenderContext ctx) {
        int count = this.groupCount();

        for (int i = 0; i < count; i += 1) {
            this.getGroup(i).rasterize(ctx);
        }
    }

    Face newGroup() {
        return new Face(this);
    }

    Face adopt(Face face) {
        // Face.buildTriangle calls this hook to pick the face whose vertices it reads; here that
        // is the face itself.
        return face;
    }

}
