/*
 * An axis cell without data. It always reports itself as disabled and not empty, returns cell type
 * 2 and zero for both values, and keeps a RangeCell as its content, whose type code is 3. Copying
 * is done entirely by CellBase.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class EmptyCell extends CellBase
{
    EmptyCell(CellRange sheet)
    {
        super(sheet);
    }


    protected EmptyCell(EmptyCell other, EvalContext context)
    {
        super(other, context);
    }

    @Override
    public Copyable createCopy(EvalContext context)
    {
        return new EmptyCell(this, context);
    }


    @Override
    public void copyBase(CellSink source, EvalContext context)
    {
        super.copyBase(source, context);
    }


    /**
     * CellBase calls this from its constructor and from reset, before content.init runs.
     */
    @Override
    public void initState()
    {
        // Content is replaced with a RangeCell unless its type code is already 3.
        if (content == null || !isTypeBP())
        {
            content = new RangeCell(this);
        }
    }

    @Override
    public boolean isFirstStateClear()
    {
        return false;
    }

    @Override
    public int isSecondStateClear()
    {
        return 0;
    }

    @Override
    public short getCellType()
    {
        return 2;
    }

    @Override
    public double getPrimary(boolean x)
    {
        return 0.0;
    }

    @Override
    public double getSecondary(boolean x)
    {
        return 0.0;
    }

    /**
     * Ignores the enabled flag that setEnabled and reset keep, so CellBase.isRendered is false for
     * this cell as well.
     */
    @Override
    public boolean isEnabled()
    {
        return false;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }


}
