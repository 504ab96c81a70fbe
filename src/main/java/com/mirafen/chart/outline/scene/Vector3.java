package com.mirafen.chart.outline.scene;

public class Vector3 {

    public float x, y, z;

    public Vector3() {
    }

    public Vector3(Vector3 point) {
        this.copyFrom(point);
    }

    /**
     * Replaces c with the unit vector from b to c, b with the unit vector from a to b,
     * and a with the unit normal b x c.
     *
     * C = (y1*z2 - y2*z1,
     * z1*x2 - z2*x1,
     * x1*y2 - x2*y1)
     */
    public static void computeNormal(Vector3 a, Vector3 b, Vector3 c) {
        // The order matters. c must use b before b changes, and b must use a before a changes. For
        // collinear or coincident points the cross product is zero, and normalize leaves it zero.
        c.subtractNormalized(b);
        b.subtractNormalized(a);
        a.crossNormalized(b, c);
    }

    public void setFrom(Vector3 v) {
        this.set(v.x, v.y, v.z);
    }

    /**
     * The cross product of two vectors a and b.
     */
    public void cross(Vector3 a, Vector3 b) {
        // All three components are computed before set runs, so this may be a or b.
        this.set(a.y * b.z - a.z * b.y,
                a.z * b.x - a.x * b.z,
                a.x * b.y - a.y * b.x);
    }

    public void crossNormalized(Vector3 a, Vector3 b) {
        this.cross(a, b);
        this.normalize();
    }

    /**
     * The three-dimensional dot product of two vectors a . b = ax*bx + ay*by + az*bz.
     */
    public float dot(Vector3 v) {
        return (this.x * v.x + this.y * v.y + this.z * v.z);
    }

    public boolean equalsVector(Vector3 v) {
        return this.matches(v.x, v.y, v.z);
    }

    public boolean matches(float x, float y, float z) {
        // Exact float comparison with no tolerance. NaN never matches, and -0 matches 0.
        return x == this.x && y == this.y && z == this.z;
    }

    public void midpoint(Vector3 a, Vector3 b) {
        // Computed before assignment, so this may alias a or b.
        this.set((a.x + b.x) / 2, (a.y + b.y) / 2, (a.z + b.z) / 2);
    }

    /**
     * Subtract a vector from this one.
     */
    public void subtract(Vector3 v) {
        this.set(this.x - v.x, this.y - v.y, this.z - v.z);
    }

    public void subtractNormalized(Vector3 v) {
        this.subtract(v);
        this.normalize();
    }

    /**
     * Scales this vector to unit length. A zero vector is left unchanged.
     */
    public void normalize() {
        float norm = this.length();
        if (norm == 0) {
            return;
        }

        this.set(this.x / norm, this.y / norm, this.z / norm);
    }

    public void copyFrom(Vector3 v) {
        this.set(v.x, v.y, v.z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public float length() {
        // Squares are summed in double so that large float components do not overflow before the
        // root.
        return (float) Math.sqrt((double) this.x * this.x + (double) this.y * this.y + (double) this.z * this.z);
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
