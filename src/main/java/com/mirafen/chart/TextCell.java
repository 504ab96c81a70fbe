/*
 * The text-axis cell. Its content is a CharCell (type code 1), its values come from
 * sheet.getTextValue, and its second state is the range's flags. It keeps a level and a flagged
 * bit, which are copied with the cell and reset to 1 and true; isAvailable reports flagged.
 */
package com.mirafen.chart;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class TextCell extends CellBase
{
    /**
     * Checked by ChartValidator.isValidLevel in setLevel; reset sets it to 1.
     */
    public int level;
    public boolean flagged;

    TextCell(CellRange sheet)
    {
        super(sheet);
    }


    protected TextCell(TextCell other, EvalContext context)
    {
        super(other, context);
    }

    @Override
    public Copyable createCopy(EvalContext context)
    {
        return new TextCell(this, context);
    }


    @Override
    public void copyBase(CellSink source, EvalContext context)
    {
        // The cell's own fields are copied before the base copy runs.
        TextCell other = (TextCell) source;
        this.flagged = other.flagged;
        this.level = other.level;
        super.copyBase(source, context);

    }

    @Override
    public void initState()
    {
        if (content == null || !isTypeCH())
        {
            content = new CharCell(this);
        }
    }

    @Override
    public boolean isFirstStateClear()
    {
        // Since isEmpty here is true for a ready store, this needs a store that is not ready and a
        // visible grid.
        return !isEmpty() && getContext().isGridVisible();
    }

    @Override
    public int isSecondStateClear()
    {
        return sheet.getFlags();
    }

    @Override
    public int getLevelChecked() throws CellException
    {
        return level;
    }

    @Override
    public int getLevel()
    {
        return level;
    }

    @Override
    public short getCellType()
    {
        return 1;
    }

    @Override
    public double getPrimary(boolean x)
    {
        return sheet.getTextValue(false, x);
    }

    @Override
    public double getSecondary(boolean x)
    {
        return sheet.getTextValue(true, x);
    }

    @Override
    public boolean isAvailable()
    {
        return flagged;
    }

    @Override
    public boolean isEmpty()
    {
        return getSheetRef().isReady();
    }

    @Override
    public boolean isEnabled()
    {
        // Enabled only if the base says so, and not when the second state is 1 and the sheet is
        // blank.
        return super.isEnabled() && (isSecondStateClear() != 1 || !sheet.isBlank());
    }

    /**
     * An invalid level ends in throwBadArgument; setting the same level is a no-op. A change calls
     * setDirty(false), which marks the context with mode 3 and without bit 0x800.
     */
    @Override
    public void setLevel(int level) throws CellException
    {
        if (!ChartValidator.isValidLevel(level))
        {
            throwBadArgument();
        }

        if (this.level != level)
        {
            this.level = level;
            setDirty(false);
        }
    }

    @Override
    void reset()
    {
        // The base reset comes first, and that reset also calls initState, before the text fields
        // get their defaults.
        super.reset();

        this.flagged = true;

        this.level = 1;
    }

}
