package com.mirafen.chart.outline.scene;

/**
 * Two 3-D end points. A surface extrudes its walls from the start's z to the end's z.
 */
public class Edge {

    private final Vector3 start = new Vector3();
    private final Vector3 end = new Vector3();

    public Vector3 getStart() {
        return this.start;
    }

    public Vector3 getEnd() {
        return this.end;
    }
}
