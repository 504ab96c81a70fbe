/*
 * Declares a numeric cell value: getter and setter pairs for double, int, scale, offset, count,
 * index and flags, a validity flag, bounds whose setters can throw CellException, an error sink,
 * and index lookup and assignment relative to an AbstractCanvas.
 */
package com.mirafen.tool;

import com.mirafen.CellException;
import com.mirafen.border.AbstractCanvas;

public interface CellValue{

    public void setError(Throwable ex);

    public double getDouble();

    public int getInt();

    public double getDecimal();

    public int getIndex();

    public int findIndex(AbstractCanvas abstractcanvas);

    public int getCount();

    public double getMaximum();

    public double getMinimum();

    public double getScale();

    public int getFlags();

    public double getOffset();

    public boolean isValid();

    public void setAt(AbstractCanvas abstractcanvas, int i);

    public void setDoubleValue(double d);

    public void setIntValue(int i);

    public void setScaleValue(double d);

    public void setFlags(int i);

    public void setIndex(int i);

    /**
     * Implementations may reject a bound with CellException, so callers must handle it.
     */
    public void setMaximum(double d) 
        throws CellException;

    public void setMinimum(double d)
        throws CellException;

    public void setOffset(double d);

    public void setCount(int i);

    public void setNumber(double d);

    public void setValid(boolean flag);
}
