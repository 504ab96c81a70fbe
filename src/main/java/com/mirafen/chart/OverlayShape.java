/*
 * DrawingObject with no parent and priority 1, whose default cell comes from a copy of the book's
 * default style and whose default index is that style's shadow color index. Registering and
 * unregistering touch only this object, copyBase just defers to the base class, and createCopy is
 * not supported.
 */
package com.mirafen.chart;

import com.mirafen.border.TextStyle;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.CellSink;

public class OverlayShape extends DrawingObject {
	OverlayShape(CellEnvironment owner) {
		super(owner);
	}

	@Override
	public Copyable createCopy(EvalContext root) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void copyBase(CellSink value, EvalContext root) {
		super.copyBase(value, root);
	}

	@Override
	TextStyle defaultCell() {
		return prepareCell(copyCell(environment.getBook().getDefaultStyle()));
	}

	@Override
	int defaultCellIndex() {
		return environment.getBook().getDefaultStyle().getShadowColor().getIndex();
	}

	@Override
	DrawingObject getParent() {
		return null;
	}

	@Override
	short getPriority() {
		return 1;
	}

	@Override
	void register(ChartModel pane) {
		registerSelf(pane);
	}

	@Override
	void unregister(ChartModel pane) {
		unregisterSelf(pane);
	}
}
