/*
 * Keeps an ordered list of weighted curve points along with a tension value.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.core.ObjectStore;

public class Curve {

    private ObjectStore points = new ObjectStore(CurvePoint.class);
    private float tension;

    public void addPoint(float px, float py, float pz, float pw) {
        CurvePoint point = new CurvePoint();
        point.set(px, py, pz, pw);
        this.points.add(point);
    }

    public float getTension() {
        return this.tension;
    }

    public CurvePoint getPoint(int index) {
        return (CurvePoint) this.points.get(index);
    }

    public int size() {
        return this.points.size();
    }

    public void clear() {
        // After clear, one point remains at (0, 0, 1) with weight 1 and tension is 0.25. Before
        // the first clear, tension is 0 and the list is empty.
        this.points.clear();
        this.tension = 0.25f;
        this.addPoint(0, 0, 1, 1);
    }

    public boolean hasPoints() {
        return (this.size() > 0);
    }

    public void setPoint(int index, float px, float py, float pz, float pw) {
        this.getPoint(index).set(px, py, pz, pw);
    }

}
