/*
 * A DrawingObject whose copy constructor and createCopy give a BandView copy, and whose parent is
 * the owner's default base object.
 */
package com.mirafen.chart;

public class BandView extends DrawingObject {
	BandView(CellEnvironment environment) {
		super(environment);
	}

	protected BandView(BandView source, com.mirafen.core.EvalContext context) {
		super(source, context);
	}

	public com.mirafen.core.Copyable createCopy(com.mirafen.core.EvalContext context) {
		return new BandView(this, context);
	}

	public void copyBase(com.mirafen.core.CellSink value, com.mirafen.core.EvalContext context) {
		super.copyBase(value, context);
	}

	DrawingObject getParent() {
		return this.getOwner().defaults.base;
	}
}
