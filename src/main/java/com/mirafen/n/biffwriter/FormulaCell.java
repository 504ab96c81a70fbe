/*
 * Holds a worksheet cell that also carries a formula table entry. A new cell starts dirty, cached,
 * visible, linked and untracked. copyFrom copies the base cell state first and then the entry,
 * both against the same evaluation context. The operand and result accessors report zero counts
 * and null values.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CopyUtil;
import com.mirafen.core.Owner;

public class FormulaCell extends Cell {
    private FormulaTable.Entry formula;

    protected FormulaCell(final Worksheet worksheet) {
        super(worksheet);
        this.setDirty(true);
        this.setCached(true);
        this.setVisible(true);
        this.setTracked(false);
        this.setLinked(true);
    }

    protected FormulaCell(final FormulaCell source, final EvalContext context) {
        super(source, context);
    }

    public Copyable copy(final EvalContext context) {
        return new FormulaCell(this, context);
    }

    public void copyFrom(final com.mirafen.core.CellSink source, final EvalContext context) {
        final FormulaCell other = (FormulaCell) source;
        super.copyFrom(source, context);
        // The entry goes through CopyUtil.copyOf with the same context that the base-state copy
        // just above used.
        this.formula = (FormulaTable.Entry) CopyUtil.copyOf((Owner) other.formula, context);
    }

    protected FormulaTable.Entry getFormulaHolder() {
        return this.formula;
    }

    /**
     * Worksheet.setFormula calls this to point the cell at a replacement entry, after it has
     * already pointed that entry back at the cell.
     */
    protected void setFormula(final FormulaTable.Entry formula) {
        this.formula = formula;
    }

    protected int getOperandCount() {
        return 0;
    }

    protected Value getOperand(final int index) {
        return null;
    }

    protected int getResultCount() {
        return 0;
    }

    protected Value getResult(final int index) {
        return null;
    }

    protected Value getOperandAt(final int index) {
        return null;
    }

    protected Value getResultAt(final int index) {
        return null;
    }
}
