package com.mirafen.n.biffwriter;

import com.mirafen.core.CellSink;
import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ObjectStore;
import com.mirafen.core.SharedObject;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaSource;
import com.mirafen.sheet.ParsedFormula;

/**
 * The formulas of a pivot cache: a slot (entry) per calculated field, bound to the field it
 * computes, and the links by which a range selection of the cache refers to a parsed formula
 * and the cells it reads.
 */
public final class FormulaTable
{
    private FormulaTable()
    {
    }

    /** The formula slots of a cache, in field order. */
    public static class Slots extends ObjectStore
    {
        public Slots()
        {
            super(Entry.class);
        }

        /** Unbinds every entry from its field and empties the table. */
        public void clearAll()
        {
            for (int i = 0; i < size(); i++)
            {
                Object entry = get(i);
                if (entry instanceof Entry)
                {
                    ((Entry) entry).setCell(null);
                }
            }
            removeAll();
        }
    }

    /** One formula slot: the calculated field it belongs to. */
    public static class Entry extends SharedObject
    {
        private Cell cell;

        public Entry(Cell cell)
        {
            this.cell = cell;
        }

        public Cell getCell()
        {
            return cell;
        }

        public void setCell(Cell cell)
        {
            this.cell = cell;
        }

        /** Marks the field's values out of date, so the formula is evaluated again. */
        public void reset()
        {
            if (cell != null)
            {
                cell.setDirty(true);
            }
        }
    }

    /**
     * A parsed formula attached to a range selection, with the cells it refers to; bound to the
     * cache it is evaluated in.
     */
    public static class Link extends Composite implements Selection.Attachment
    {
        private final ParsedFormula formula;
        private final CellRange references;
        private Worksheet cache;

        public Link(ParsedFormula formula, CellRange references)
        {
            this.formula = formula;
            this.references = references;
        }

        @Override
        public Copyable newInstance(EvalContext context)
        {
            return new Link(formula, references);
        }

        @Override
        public void copy(CellSink source, EvalContext context)
        {
            cache = ((Link) source).cache;
            super.copy(source, context);
        }

        public ParsedFormula getFormula()
        {
            return formula;
        }

        /** The cells the formula reads, or null. */
        public CellRange getReferences()
        {
            return references;
        }

        public void bind(Worksheet cache)
        {
            this.cache = cache;
        }

        public Worksheet getCache()
        {
            return cache;
        }

        /** The formula as a source of values, or null when it is not one. */
        public FormulaSource getSource()
        {
            Object parsed = formula;
            return parsed instanceof FormulaSource ? (FormulaSource) parsed : null;
        }
    }
}
