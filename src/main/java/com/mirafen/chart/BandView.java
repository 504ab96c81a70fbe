package com.mirafen.chart;

public class BandView extends DrawingObject {
	BandView(CellEnvironment environment) {
		super(environment);
	}

	protected BandView(BandView source, com.mirafen.core.MergeContext context) {
		super(source, context);
	}

	/**
	 * Returns a BandView so that copies keep this type.
	 */
	public com.mirafen.core.Copyable createCopy(com.mirafen.core.MergeContext context) {
		return new BandView(this, context);
	}

	public void copyBase(com.mirafen.core.Value value, com.mirafen.core.MergeContext context) {
		super.copyBase(value, context);
	}

	DrawingObject getParent() {
		return this.getProxy().parent;
	}
}
