/*
 * Pairs a position with a weight. set rewrites the single Vector3 made in the constructor, so
 * getPosition's result follows later updates.
 */
package com.mirafen.chart.outline.scene;

public class CurvePoint {

    private float weight;
    private Vector3 position;

    CurvePoint() {
        this.position = new Vector3();
    }

    public Vector3 getPosition() {
        return this.position;
    }

    public float getWeight() {
        return this.weight;
    }

    public void set(float x, float y, float z, float w) {
        this.position.set(x, y, z);
        this.weight = w;
    }

}
