package com.mirafen.chart.outline.scene;

import com.mirafen.core.ObjectStore;

/**
 * Saved visibility and screen masks of a node's faces, so that a node can be restored by
 * SceneNode.copyFrom after a pass that changed them.
 */
public class SceneState {

    private final ObjectStore groups = new ObjectStore(Face.class);

    public SceneState(SceneNode node) {
        int count = node.groupCount();
        for (int i = 0; i < count; i += 1) {
            Face copy = new Face(node, 0);
            copy.copyFrom(node.getGroup(i));
            this.groups.add(copy);
        }
    }

    public int groupCount() {
        return this.groups.size();
    }

    public Face getGroup(int index) {
        return (Face) this.groups.get(index);
    }
}
