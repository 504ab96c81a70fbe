/*
 * Variance accumulator tied to a ChartHost, with offsets that depend on whether it is the host's
 * primary state: the primary gets leading 0 and trailing 1, and any other gets 1 and 0. Only the
 * primary sets those offsets as the chart format range when a model is attached. Copies resolve
 * the host through the copy context.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;

public class ItemHandle extends VarianceAccumulator {

	private ChartHost source;

	ItemHandle(ChartHost container) {
		super(container.getBaseState());
		this.source = container;
	}

	protected ItemHandle(ItemHandle c, EvalContext p2) {
		super(c, p2);
	}

	public Copyable createCopy(EvalContext c) {
		return new ItemHandle(this, c);
	}

	public void copyBase(CellSink baseObject, EvalContext c) {
		ItemHandle cell = (ItemHandle) baseObject;
		super.copyBase(baseObject, c);

		source = (ChartHost) ChartValidator.resolveRef((Owner) cell.source, c);
	}

	void reset() {
		source.getFlags().setDirty(false);
	}

	void attachModel(ChartModel model) {
		super.attachModel(model);
		if (isPrimary()) {
			model.chartFormat.setRange(leadingOffset(), trailingOffset());
		}
	}

	int leadingOffset() {
		return isPrimary() ? 0 : 1;
	}

	int trailingOffset() {
		return isPrimary() ? 1 : 0;
	}

	private boolean isPrimary() {
		return this == source.state.primary;
	}
}
