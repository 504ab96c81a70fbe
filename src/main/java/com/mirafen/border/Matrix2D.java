/*
 * Abstract 2D matrix. Subclasses supply composition with another matrix in either order,
 * duplication and assignment, scaling, translation, inversion, rotation about the origin or a
 * point, skewing, and transforming point arrays or a single Point2.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;

public abstract class Matrix2D extends Composite
{
	public abstract void multiplyBy(Matrix2D other);
	abstract public void preMultiplyBy(Matrix2D other);
	abstract public Matrix2D duplicate();
	abstract public void setFrom(Matrix2D other);
	abstract public void scale(double scale);
	abstract public void translate(double x, double y);
	abstract public void invert();
	abstract public void rotate(double radians);
	abstract public void rotateAbout(double radians, long x, long y);
	abstract public void offsetBy(long dx,long dy);
	abstract public void transformPoints(double[] source, int sourceOffset, double[] target, int targetOffset, int count);
	abstract public void transformBy(Point2 point2);
	abstract public void skew(long x, long y);
}
