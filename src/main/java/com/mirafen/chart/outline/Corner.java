package com.mirafen.chart.outline;

import com.mirafen.chart.outline.scene.Vector3;

/**
 * A crossing point found while building the hull, with the two hull indices where it occurs.
 */
class Corner {
		Vector3 point = new Vector3();

    // index of the first hull vertex equal to the point
    int start;

    // index of the second hull vertex equal to the point
    int end;
}
