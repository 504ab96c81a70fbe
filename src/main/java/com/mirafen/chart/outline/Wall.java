package com.mirafen.chart.outline;

import com.mirafen.chart.outline.scene.Face;
import com.mirafen.chart.outline.scene.SceneNode;

/**
 * A wall of the 3-D plot box (back wall, side wall or floor) as a slab: group 0 is the face
 * toward the inside of the plot, group 1 the face away from it. Axes are laid along the edges of
 * these faces.
 */
public class Wall extends SceneNode {

    public Wall() {
        super(2);
    }

    @Override
    public short getType() {
        return 9;
    }

    public Face getNearFace() {
        return this.getGroup(0);
    }

    public Face getFarFace() {
        return this.getGroup(1);
    }
}
