/*
 * Formatted cell bound to a SheetModel: its context is the model's environment, and any format
 * change marks the model modified.
 */
package com.mirafen.chart;

import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.Owner;
import com.mirafen.core.CellSink;

public class SheetView extends FormattedCell {

	private SheetModel model;

	// constructor
	SheetView(SheetModel model) {
		this.model = model;
	}

	// copy constructor
	protected SheetView(SheetView old, EvalContext clone) {
		super(old, clone);
	}

	@Override
	public Copyable createCopy(EvalContext root) {
		return new SheetView(this, root);
	}

	@Override
	public void copyBase(CellSink value, EvalContext root) {
		SheetView old = (SheetView)value;
		super.copyBase(value, root);
		// The copy constructor leaves model unset, so a copy has no model until copyBase maps the
		// old reference into the clone context.
		model = (SheetModel)ChartValidator.copyReference((Owner) old.model, root);
	}

	@Override
	CellEnvironment getContext() {
		return model.environment;
	}

	@Override
	void onFormatChanged() {
		model.setModified(true);
	}

}
