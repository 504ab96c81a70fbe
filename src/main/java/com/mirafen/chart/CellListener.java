package com.mirafen.chart;

import java.util.EventListener;

/**
 * Receives cell and range change events. Every callback except onBatchEnd gets the CalcContext of
 * the change.
 */
public abstract interface CellListener extends EventListener
{
	public abstract void onCellInserted(CalcContext paramCalcContext);

	public abstract void onCellRemoved(CalcContext paramCalcContext);

	public abstract void onCellChanged(CalcContext paramCalcContext);

	public abstract void onCellFormatted(CalcContext paramCalcContext);

	public abstract void onCellMoved(CalcContext paramCalcContext);

	public abstract void onBatchEnd();

	public abstract void onRangeChanged(CalcContext paramCalcContext);

	public abstract void onRangeFormatted(CalcContext paramCalcContext);

	public abstract void onRangeCleared(CalcContext paramCalcContext);
}
