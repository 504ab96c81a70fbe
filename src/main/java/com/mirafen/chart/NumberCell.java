/*
 * The value-axis cell. Its content is a ZoomLevel (type code 0), its values come from
 * sheet.getValue with false for the primary value and true for the secondary value, and it is
 * empty while its sheet store is not ready. setCellType checks its argument before switching the
 * content and then invalidates the store, enables the context and marks the change. onTypeChanged
 * maps a new type onto content type 0 or 1.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class NumberCell extends CellBase
{

    NumberCell(CellRange sheet)
    {
        super(sheet);
    }


    protected NumberCell(NumberCell other, EvalContext context)
    {
        super(other, context);
    }

    @Override
    public Copyable createCopy(EvalContext context)
    {
        return new NumberCell(this, context);
    }


    @Override
    public void copyBase(CellSink source, EvalContext context)
    {
        super.copyBase(source, context);

    }

    @Override
    public void initState()
    {
        // An existing content is kept only when its type code is 0; otherwise a new ZoomLevel
        // replaces it.
        if (content == null || !isTypeY())
        {
            content = new ZoomLevel(this);
        }
    }

    @Override
    public boolean isFirstStateClear()
    {
        // Needs a store that is ready and a visible grid.
        return !isEmpty() && getContext().isGridVisible();
    }

    @Override
    public int isSecondStateClear()
    {
        return 0;
    }

    @Override
    public short getCellType()
    {
        return 0;
    }

    @Override
    public double getPrimary(boolean x)
    {
        return sheet.getValue(false, x);
    }

    @Override
    public double getSecondary(boolean x)
    {
        return sheet.getValue(true, x);
    }

    /**
     * A value axis (type 1) is aligned with the format axis and is updated after it.
     */
    boolean isAligned()
    {
        return getTypeCode() == 1;
    }

    @Override
    public boolean isEmpty()
    {
        return !getSheetRef().isReady();
    }

    @Override
    public void setCellType(short nCellType) throws CellException
    {

        // A detached context or a mode that ChartValidator rejects ends in throwBadArgument before
        // anything changes.
        if (!getContext().isAttached() || !ChartValidator.isValidMode(nCellType))
        {
            throwBadArgument();
        }

        // An unchanged type code neither invalidates the store nor marks anything dirty.
        if (getTypeCode() != nCellType)
        {
            setType(nCellType);


            getSheetRef().invalidate();
            getContext().enabled = true;
            setDirty(true);
        }
    }

    @Override
    void onTypeChanged(short oldType, short newType, boolean before)
    {
        super.onTypeChanged(oldType, newType, before);
        // After the base handling, new types 6, 7 and 10 to 13 force content type 0, and 8 or 9
        // force type 1. Types 0 to 5 force type 0 only when the old type was 8 or 9: old 9 and new
        // 3 gives setType(0). setType does nothing when the code is already set.
        switch (newType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (oldType == 9 || oldType == 8)
                {
                    setType((short) 0);
                }
                break;
            case 6:
            case 7:
            case 10:
            case 11:
            case 12:
            case 13:
                setType((short) 0);
                break;
            case 8:
            case 9:
                setType((short) 1);
                break;
            default:
                break;
        }
    }


}
