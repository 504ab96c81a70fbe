package com.mirafen.sheet;

import com.mirafen.core.CellSink;
import com.mirafen.core.EvalContext;
import com.mirafen.core.ReferenceObject;

/**
 * An expression of a Spreadsheet that follows its selection: it works out how the selection
 * meets the objects it is about (hitTest: 0 not at all, 1 partly, 2 fully), collects the parts
 * of them that are selected (rebuild), and applies or cancels a change to those parts. The
 * state is worked out again, lazily, after every refresh or reset.
 */
public abstract class SheetSelection extends ReferenceObject implements Expression {

	private final Spreadsheet sheet;
	private short state;
	private boolean stale = true;

	protected SheetSelection(Spreadsheet sheet) {
		this.sheet = sheet;
	}

	public Spreadsheet getSpreadsheet() {
		return sheet;
	}

	/** How the selection meets the objects: 0 not at all, 1 partly, 2 fully. */
	protected abstract short hitTest();

	/** Collects the selected parts again. */
	protected abstract void rebuild();

	/** Applies the pending change to the selected parts. */
	protected abstract void apply();

	/** Drops the pending change. */
	protected abstract void cancel();

	/** The evaluator of the expression. */
	protected abstract FormulaEvaluator getEvaluator();

	/** Works out the state again if the selection changed since it was last worked out. */
	protected void validate() {
		if (stale) {
			stale = false;
			state = hitTest();
			rebuild();
		}
	}

	/** True when the selection lies wholly inside one object. */
	protected boolean isSimple() {
		validate();
		return state == 2;
	}

	@Override
	public FormulaEvaluator createEvaluator() {
		return getEvaluator();
	}

	@Override
	public short getState() {
		validate();
		return state;
	}

	@Override
	public void refresh() {
		stale = true;
	}

	@Override
	public void reset() {
		stale = true;
	}

	@Override
	public void commit() {
		validate();
		apply();
	}

	@Override
	public void clear() {
		state = 0;
		stale = true;
	}

	@Override
	public void release() {
		cancel();
	}

	@Override
	protected void copyBase(CellSink source, EvalContext context) {
		super.copyBase(source, context);
		SheetSelection other = (SheetSelection) source;
		state = other.state;
		stale = other.stale;
	}
}
