/*
 * Holds a formula reference target plus an optional label, and converts references to and from
 * text through the workbook's formula engine. Parsing and formatting take column before row but
 * hand row before column to the engine. Copying duplicates the target through a CopyContext while
 * sharing the label string. getBounds exposes the target as a cell range only when it is a
 * FormulaSource.
 */
package com.mirafen.sheet;

import com.mirafen.CellException;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.NumberFormatSpec;
import com.mirafen.core.Slot;
import com.mirafen.core.CellSink;

/**
 * Formula reference.
 */
public class FormulaRef extends Slot implements RefHolder {
    public Reference target;
    String label;

    @Override
    public Copyable newInstance(EvalContext info) {
        return new FormulaRef();
    }

    @Override
    public int compare(CellSink src) {
        // Acts as an equality test, not an ordering: 0 when targets are equal or both null and
        // labels are equal or both null, otherwise 1; never negative.
        FormulaRef other = (FormulaRef) src;
        int result = 0;
        if (target == null || other.target == null) {
            if (target != null || other.target != null) {
                result = 1;
            }
        } else {
            if (!target.equals(other.target)) {
                result = 1;
            }
        }
        if (label == null || other.label == null) {
            if (label != null || other.label != null) {
                result = 1;
            }
        } else {
            if (!label.equals(other.label)) {
                result = 1;
            }
        }
        return result;
    }

    @Override
    public void copy(CellSink src, EvalContext info) {
        FormulaRef other = (FormulaRef) src;
        // The context must be a CopyContext or the cast throws; the target is duplicated through
        // it, while the immutable label string is shared.
        target = other.target == null ? null : other.target.duplicate((CopyContext) info);
        label = other.label;
    }

    /** A copy of this reference holder, its target duplicated through context. */
    public FormulaRef copy(CopyContext context) {
        FormulaRef copy = new FormulaRef();
        copy.copy(this, context);
        return copy;
    }

    /** Puts the range the target covers into range; false (range unchanged) when it is no single range. */
    public boolean getBounds(CellRange range) {
        // Null targets and targets that are not a FormulaSource skip resolution entirely; resolve
        // is called with a null argument.
        CellRange bounds = target instanceof FormulaSource ? ((FormulaSource) target).resolve(null) : null;
        if (bounds == null) {
            return false;
        }
        range.assign(bounds);
        return true;
    }

    @Override
    public Reference getTarget() {
        return target;
    }

    @Override
    public Reference setTarget(Reference ref) {
        // Returns the previous target, which may be null.
        Reference prev = target;
        target = ref;
        return prev;
    }

    /**
     * Parses a reference from text.
     */
    static Reference parseReference(Workbook sheet,
                                    String text,
                                    int col,
                                    int row,
                                    NumberFormatSpec context) throws CellException {
        Reference ref = null;
        // Null text yields a null reference without calling the engine. The parse result is cast
        // to Reference, so a result of another type throws ClassCastException.
        if (text != null) {
            ref = (Reference) sheet.formulaEngine
                    .parse(text, sheet, null, row, col, 12288, null, context);
        }
        return ref;
    }

    /**
     * Formats this reference as text.
     */
    String formatTarget(Workbook sheet, int col, int row, NumberFormatSpec context) {
        return formatReference(sheet, target, col, row, context);
    }

    /**
     * Formats a reference as text.
     */
    static String formatReference(Workbook sheet,
                                  Reference ref,
                                  int col,
                                  int row,
                                  NumberFormatSpec context) {
        // A null reference formats to null; otherwise the engine evaluates it at (row, col) and
        // its toString is the text.
        return ref == null ? null :
                sheet.formulaEngine.evaluateRef(ref, sheet, null, row, col, context)
                        .toString();
    }
}
