/*
 * Wraps a FormulaCell that the subclass supplies through getTarget, and forwards format kind,
 * style expression, owner, modified state and comparison to it, so a subclass only has to choose
 * which cell it stands for.
 */
package com.mirafen.core;

import com.mirafen.CellException;

public abstract class BaseCellValue extends ReferenceObject
{
    protected BaseCellValue() {
    }
    protected BaseCellValue(final BaseCellValue source, final EvalContext context) {
        super(source, context);
    }
    public short getFormatType() {
        try {
            return this.getTarget().getKind().getCode();
        }
        catch (CellException e) {
            return 0;
        }
    }
    protected abstract FormulaCell getTarget();
    public void setStyle(final Criteria criteria) {
        this.getTarget().setExpression(criteria);
    }
    public Criteria getStyle() {
        return this.getTarget().getExpression();
    }
    @Override
    protected void copyBase(final CellSink cellSink, final EvalContext mergeContext) {
        super.copyBase(cellSink, mergeContext);
    }
    public void setProperty(final CellValue value) {
        this.getTarget().setOwner(value);
    }
    public boolean isModified() {
        return this.getTarget().isModified();
    }
    @Override
    public int compare(final CellSink cellSink, final EvalContext mergeContext) {
        // The argument must be a BaseCellValue; any other CellSink fails this cast with
        // ClassCastException before the targets are compared.
        final BaseCellValue other = (BaseCellValue)cellSink;
        return this.getTarget().compare(other.getTarget(), mergeContext);
    }
    public void applyStyle(final Criteria criteria) {
        this.getTarget().updateExpression(criteria);
    }
    @Override
    public String toString() {
        return super.toString();
    }
}
