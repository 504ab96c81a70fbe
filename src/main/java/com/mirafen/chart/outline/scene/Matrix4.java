/*
 * Implements a 4x4 float matrix applied to column vectors. m03, m13 and m23 hold the translation,
 * and row 3 yields the homogeneous w. The builder methods reset to identity, fill in one transform
 * and return this, so a builder can be passed straight to multiplyInto, which right-multiplies the
 * receiver in place. transform and projectTo then push points through the result with a
 * perspective divide.
 */
package com.mirafen.chart.outline.scene;

import com.mirafen.border.Point2;
import com.mirafen.distribution.DoubleCodec;

class Matrix4 {

    float m00, m01, m02, m03;
    float m10, m11, m12, m13;
    float m20, m21, m22, m23;
    float m30, m31, m32, m33;

    Matrix4() {
        this.reset();
    }

    void reset() {
        this.m32 = this.m31 = this.m30 = this.m23 = this.m21 = this.m20 = this.m13 = this.m12 = this.m10 = this.m03 = this.m02 = this.m01 = 0;
        this.m33 = this.m22 = this.m11 = this.m00 = 1;
    }

    Matrix4 setPerspective(float distance) {
        this.reset();
        // Sets w = z / distance, and transform divides all three coordinates by w. With distance
        // 2, the point (x, y, 4) becomes (x/2, y/2, 2). A point at z = 0 gives w = 0.
        this.m32 = 1.0f / distance;
        this.m33 = 0;
        return this;
    }

    void multiply(Matrix4 a, Matrix4 b) {
        // Each element is written as soon as it is computed, so this must be neither a nor b.
        // multiplyInto exists to meet that rule.
        this.m00 = (a.m00 * b.m00) + (a.m01 * b.m10) + (a.m02 * b.m20) + (a.m03 * b.m30);
        this.m01 = (a.m00 * b.m01) + (a.m01 * b.m11) + (a.m02 * b.m21) + (a.m03 * b.m31);
        this.m02 = (a.m00 * b.m02) + (a.m01 * b.m12) + (a.m02 * b.m22) + (a.m03 * b.m32);
        this.m03 = (a.m00 * b.m03) + (a.m01 * b.m13) + (a.m02 * b.m23) + (a.m03 * b.m33);
        this.m10 = (a.m10 * b.m00) + (a.m11 * b.m10) + (a.m12 * b.m20) + (a.m13 * b.m30);
        this.m11 = (a.m10 * b.m01) + (a.m11 * b.m11) + (a.m12 * b.m21) + (a.m13 * b.m31);
        this.m12 = (a.m10 * b.m02) + (a.m11 * b.m12) + (a.m12 * b.m22) + (a.m13 * b.m32);
        this.m13 = (a.m10 * b.m03) + (a.m11 * b.m13) + (a.m12 * b.m23) + (a.m13 * b.m33);
        this.m20 = (a.m20 * b.m00) + (a.m21 * b.m10) + (a.m22 * b.m20) + (a.m23 * b.m30);
        this.m21 = (a.m20 * b.m01) + (a.m21 * b.m11) + (a.m22 * b.m21) + (a.m23 * b.m31);
        this.m22 = (a.m20 * b.m02) + (a.m21 * b.m12) + (a.m22 * b.m22) + (a.m23 * b.m32);
        this.m23 = (a.m20 * b.m03) + (a.m21 * b.m13) + (a.m22 * b.m23) + (a.m23 * b.m33);
        this.m30 = (a.m30 * b.m00) + (a.m31 * b.m10) + (a.m32 * b.m20) + (a.m33 * b.m30);
        this.m31 = (a.m30 * b.m01) + (a.m31 * b.m11) + (a.m32 * b.m21) + (a.m33 * b.m31);
        this.m32 = (a.m30 * b.m02) + (a.m31 * b.m12) + (a.m32 * b.m22) + (a.m33 * b.m32);
        this.m33 = (a.m30 * b.m03) + (a.m31 * b.m13) + (a.m32 * b.m23) + (a.m33 * b.m33);
    }

    void multiplyInto(Matrix4 a, Matrix4 b) {
        // Copies this into the scratch a and then stores a * b in this. The receiver is thereby
        // right-multiplied by b, and a's old contents are lost.
        a.set(this);
        this.multiply(a, b);
    }

    /**
     * Transforms the point in place by the current matrix, dividing by the homogeneous w.
     */
    void transform(Vector3 point) {
        float tx = point.x;
        float ty = point.y;
        float tz = point.z;

        float w = (this.m30 * tx) + (this.m31 * ty) + (this.m32 * tz) + this.m33;
        float px = ((this.m00 * tx) + (this.m01 * ty) + (this.m02 * tz) + this.m03) / w;
        float py = ((this.m10 * tx) + (this.m11 * ty) + (this.m12 * tz) + this.m13) / w;
        float pz = ((this.m20 * tx) + (this.m21 * ty) + (this.m22 * tz) + this.m23) / w;

        point.set(px, py, pz);
    }

    void projectTo(Vector3 innerInput, Point2 output) {
        float tx = innerInput.x;
        float ty = innerInput.y;
        float tz = innerInput.z;

        // Works like transform but keeps only x and y, truncated toward zero, and leaves the input
        // unchanged.
        float w = (this.m30 * tx) + (this.m31 * ty) + (this.m32 * tz) + this.m33;
        float px = ((this.m00 * tx) + (this.m01 * ty) + (this.m02 * tz) + this.m03) / w;
        float py = ((this.m10 * tx) + (this.m11 * ty) + (this.m12 * tz) + this.m13) / w;

        output.set((int) px, (int) py);
    }

    Matrix4 rotateX(float angle) {
        this.reset();
        // Rotation about the x axis: y' = cos*y - sin*z and z' = sin*y + cos*z, with the angle
        // handed to DoubleCodec as given.
        this.m11 = (float) DoubleCodec.cos(angle);
        this.m12 = -(float) DoubleCodec.sin(angle);
        this.m21 = -this.m12;
        this.m22 = this.m11;

        return this;
    }

    Matrix4 rotateY(float angle) {
        this.reset();
        // Rotation about the y axis: x' = cos*x + sin*z and z' = -sin*x + cos*z.
        this.m00 = (float) DoubleCodec.cos(angle);
        this.m02 = (float) DoubleCodec.sin(angle);
        this.m20 = -this.m02;
        this.m22 = this.m00;

        return this;
    }

    Matrix4 scale(float x, float y, float z) {
        this.reset();
        this.m00 = x;
        this.m11 = y;
        this.m22 = z;
        return this;
    }

    void set(Matrix4 matrix) {
        this.m00 = matrix.m00;
        this.m01 = matrix.m01;
        this.m02 = matrix.m02;
        this.m03 = matrix.m03;
        this.m10 = matrix.m10;
        this.m11 = matrix.m11;
        this.m12 = matrix.m12;
        this.m13 = matrix.m13;
        this.m20 = matrix.m20;
        this.m21 = matrix.m21;
        this.m22 = matrix.m22;
        this.m23 = matrix.m23;
        this.m30 = matrix.m30;
        this.m31 = matrix.m31;
        this.m32 = matrix.m32;
        this.m33 = matrix.m33;
    }

    Matrix4 translate(float x, float y, float z) {
        this.reset();
        this.m03 = x;
        this.m13 = y;
        this.m23 = z;
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
