package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

/**
 * A selection item standing for several items of one field, of which one is chosen once the
 * selection is applied; until then it is unresolved.
 */
public class CompositeItem extends SelectionItem
{
    private final java.util.List<Checkable> parts = new java.util.ArrayList<Checkable>();

    public CompositeItem()
    {
    }

    public CompositeItem(Checkable target, int fieldIndex)
    {
        super(target, fieldIndex);
    }

    @Override
    public Copyable newInstance(EvalContext context)
    {
        return new CompositeItem(getTarget(), getFieldIndex());
    }

    public void addPart(Checkable part)
    {
        parts.add(part);
    }

    @Override
    public boolean isComposite()
    {
        return true;
    }

    /** Resolved when it has a target and every part still holds. */
    public boolean isResolved()
    {
        if (getTarget() == null)
        {
            return false;
        }
        for (Checkable part : parts)
        {
            if (!part.isSatisfied())
            {
                return false;
            }
        }
        return true;
    }
}
