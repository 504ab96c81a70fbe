/*
 * A flag set that records a shape's formula reference with its anchor column and row, plus a
 * label, tied to the owning ShapeGroup's workbook. Setting a label raises FIXED_ID, and setting a
 * reference raises ANY_ID. setHorizontal accepts only IdAllocator flags. Copying shares the
 * reference and label objects rather than duplicating them.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.FlagSet;
import com.mirafen.core.Flagged;
import com.mirafen.core.FormatException;
import com.mirafen.core.CellSink;

/**
 * Object representation with flags and formulas.
 */
public class ShapeObject extends FlagSet implements ShapeIdType {
    private int column;
    private int row;
    private Reference reference;
    private String label;
    private ShapeGroup owner;

    public ShapeObject(ShapeGroup group) {
        super(group);
        owner = group;
    }

    protected ShapeObject(ShapeObject source, EvalContext context) {
        super(source, context);
        // Only the owner is taken from source here; position, reference and label keep their
        // defaults.
        owner = source.owner;
    }

    @Override
    public Copyable newInstance(EvalContext context) {
        return new ShapeObject(this, context);
    }

    @Override
    public void reset() {
        super.reset();
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String text) {
        applyFlag(FIXED_ID, true);
        label = text;
    }

    public void setFormula(String formula, int col, int row) throws CellException {
        // Parsing happens first, so a CellException leaves the flag, reference and position
        // unchanged.
        Reference ref = FormulaRef.parseReference(owner.getWorkbook(),
                formula, col, row,
                owner.getWorkbook().getContext().getSettings(536870912));
        applyFlag(ANY_ID, true);
        this.reference = ref;
        this.column = col;
        this.row = row;
    }

    public Reference getReference() {
        return reference;
    }

    public void setReferenceAt(Reference ref, int col, int row) {
        applyFlag(ANY_ID, true);
        this.reference = ref;
        this.column = col;
        this.row = row;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    @Override
    public void setHorizontal(Flagged.Flag bit) throws FormatException {
        // IdAllocator flags are accepted with no further action here; any other flag throws
        // FormatException.
        if (bit instanceof IdAllocator) {
        } else {
            throw new FormatException();
        }
    }

    @Override
    public void copy(CellSink source, EvalContext context) {
        ShapeObject other = (ShapeObject) source;
        // Fields are copied before super.copy runs, and reference and label are shared, not
        // duplicated.
        this.reference = other.reference;
        this.row = other.row;
        this.column = other.column;
        this.label = other.label;
        super.copy(source, context);
    }

    @Override
    public int compare(CellSink other, EvalContext context) {
        int baseComparison = super.compare(other, context);
        if (baseComparison != 0) {
            return baseComparison;
        }
        ShapeObject otherObj = (ShapeObject) other;
        // After the base comparison passes, reference and label must be the same objects, not
        // merely equal, and row and column must match; the result is 0 or 1.
        if (reference == otherObj.reference &&
            row == otherObj.row &&
            column == otherObj.column &&
            label == otherObj.label) {
            return 0;
        }
        return 1;
    }
}
