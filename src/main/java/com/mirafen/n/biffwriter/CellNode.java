package com.mirafen.n.biffwriter;

import com.mirafen.CellException;
import com.mirafen.sheet.Spreadsheet;

/**
 * Collects the selections of a pivot table that a change applies to, with the spreadsheet each
 * was made in, and applies their formats when committed. Its owner is the selection it stands
 * for.
 */
public class CellNode
{
    private final java.util.List<Selection> selections = new java.util.ArrayList<Selection>();
    private final java.util.List<Spreadsheet> sheets = new java.util.ArrayList<Spreadsheet>();
    private Selection owner;

    public CellNode()
    {
    }

    public void addSelection(Selection selection, Spreadsheet sheet)
    {
        selections.add(selection);
        sheets.add(sheet);
        if (owner == null)
        {
            owner = selection;
        }
    }

    public Selection getOwner()
    {
        return owner;
    }

    void setOwner(Selection owner)
    {
        this.owner = owner;
    }

    /**
     * Applies the format record attached to each selection to its spreadsheet, then forgets the
     * selections. A selection without a format is skipped.
     */
    public void commit()
    {
        try
        {
            for (int i = 0; i < selections.size(); i++)
            {
                Selection.Attachment attachment = selections.get(i).getAttachment();
                if (attachment instanceof FormatRecord)
                {
                    ((FormatRecord) attachment).applyTo(sheets.get(i));
                }
            }
        }
        catch (CellException e)
        {
            // A failed record leaves the later ones unapplied, as the sheet rejected the change.
            throw e;
        }
        finally
        {
            selections.clear();
            sheets.clear();
            owner = null;
        }
    }
}
