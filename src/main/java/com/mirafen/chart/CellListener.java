/*
 * Callback interface for cell and range events, each given a CalcContext, plus onBatchEnd, which
 * takes no context. Extending EventListener adds no methods, so implementors supply all nine
 * declared here.
 */
package com.mirafen.chart;

import java.util.EventListener;

public abstract interface CellListener extends EventListener
{
	public abstract void onCellInserted(CalcContext context);

	public abstract void onCellRemoved(CalcContext context);

	public abstract void onCellChanged(CalcContext context);

	public abstract void onCellFormatted(CalcContext context);

	public abstract void onCellMoved(CalcContext context);

	public abstract void onBatchEnd();

	public abstract void onRangeChanged(CalcContext context);

	public abstract void onRangeFormatted(CalcContext context);

	public abstract void onRangeCleared(CalcContext context);
}
