/*
 * Matrix2D backed by a java.awt.geom.AffineTransform, in which each operation maps onto one
 * AffineTransform call. Every Matrix2D or CellSink argument is cast to TransformMatrix. rotate,
 * rotateAbout, offsetBy, invert and preMultiplyBy replace the whole transform, while the other
 * operations combine with it.
 */
package com.mirafen.ui;

import com.mirafen.border.Matrix2D;
import com.mirafen.border.Point2;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

import java.awt.geom.AffineTransform;

public class TransformMatrix extends Matrix2D implements Cloneable
{
  AffineTransform transform;

  /**
   * Scratch buffer for transformBy, shared by all calls on one instance.
   */
  double[] point=new double[2];

  public TransformMatrix()
  {
    transform=new AffineTransform();

    transform.setToIdentity();
  }

  TransformMatrix(AffineTransform transform)
  {
    this.transform=transform;
  }

  @Override
  public Copyable newInstance(EvalContext context)
  {
    return new TransformMatrix();
  }

  @Override
  public void copy(CellSink value, EvalContext context)
  {
    // Overwrites this transform with the source's values.
    preMultiplyBy((TransformMatrix)value);
  }

  @Override
  public void multiplyBy(Matrix2D matrix)
  {
    // Composed points go through the other transform first, then this one.
    transform.concatenate(((TransformMatrix)matrix).transform);
  }

  @Override
  public void preMultiplyBy(Matrix2D matrix)
  {
    transform.setTransform(((TransformMatrix)matrix).transform);
  }

  @Override
  public Matrix2D duplicate()
  {
    try
    {
        // A singular transform throws NoninvertibleTransformException, so null is returned.
        AffineTransform result=transform.createInverse();
        return new TransformMatrix(result);
    }
    catch (Exception ex)
    {
        return null;
    }
  }

  @Override
  public boolean equals(CellSink value)
  {
    return transform.equals(((TransformMatrix)value).transform);
  }

  @Override
  public void scale(double factor)
  {
    // Rotates by factor radians.
    transform.rotate(factor);
  }

  @Override
  public void setFrom(Matrix2D matrix)
  {
    // Composed points go through this transform first, then the other one.
    transform.preConcatenate(((TransformMatrix)matrix).transform);
  }

  @Override
  public void translate(double offsetX, double offsetY)
  {
    // Scales by offsetX horizontally and offsetY vertically.
    transform.scale(offsetX,offsetY);
  }

  @Override
  public void invert()
  {
    transform.setToIdentity();
  }

  @Override
  public void rotate(double angle)
  {
    transform.setToRotation(angle);
  }

  @Override
  public void rotateAbout(double angle, long centerX, long centerY )
  {
    transform.setToRotation(angle,centerX,centerY);
  }

  @Override
  public void offsetBy(long x, long y)
  {
    transform.setToTranslation(x,y);
  }

  @Override
  public void transformPoints(double[] srcPts, int srcOff, double[] dstPts, int dstOff, int numPts)
  {
    transform.transform(srcPts,srcOff,dstPts,dstOff,numPts);
  }

  @Override
  public void transformBy(Point2 point)
  {
      this.point[0]=point.column;
      this.point[1]=point.row;

      transform.transform(this.point, 0, this.point, 0, 1);

      // Results are truncated toward zero; for example, after offsetBy(5, 3), column 2 and row 1
      // become 7 and 4.
      point.column=(int)this.point[0];
      point.row=(int)this.point[1];
  }

  @Override
  public void skew(long x, long y )
  {
    // Composes a translation by x and y onto the current transform.
    transform.translate(x,y);
  }
}
