package com.mirafen.n.pivot;

import com.mirafen.CellException;
import com.mirafen.core.CellContext;
import com.mirafen.sheet.Cell;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.FormulaRenderer;
import com.mirafen.sheet.RefException;

/**
* copy engine that applies a list of selected rows to the target range.
*/

public class FillSelection extends CopyEngine
{
	private boolean fillEnabled;
  protected void setFillEnabled(boolean value) {
    fillEnabled = value;
  }

	@Override
	public SelectionState evaluate(boolean horiz, boolean vert)
	{
		SelectionState copyState = getEngine();
		copyState.initRanges( this, getTargetCells(), getSourceCells(), getTargetCells(), horiz, vert);
		return copyState;
	}
	
  /**
  * validates that the source cells are part of a model (not intermediate text boxes).
  * @throws RefException if they do not meet the proper criteria, such as being on no sheet
	* or mixed up across different models.
  */

  @Override
  protected void validateSource(SelectionState copyState) throws RefException
  {
		setBusy(true);
		FormulaRenderer tFrom = copyState.getAnchor();
		FormulaRenderer tTo  = copyState.getFocus();
		CellContext tFromContext = tFrom.sheet == null ? null : tFrom.sheet.parent.getContext();
		if (tFrom.sheet == null || tTo.sheet == null
			|| tFromContext == null || tFromContext != tTo.sheet.parent.getContext() )
		{
			throw new RefException(RefException.INVALID_SOURCE);
		}
	}

	@Override
	public void applyRows(int rowCount, int[] rowGeometry) throws CellException
  {

		Cell sheet = getTargetCells().sheet;

		CellRange target = getTargetCells().getRange(0);

		int last = target.getLeft();

		for (int i=0; i<rowCount; i++) {
			int row  = rowGeometry[i];
			// hide the rows between the previous run and this one
			if (row != last + 1) {
				sheet.setHidden(last+1, row-1, true);
			}
			// scan a set of contiguous rows
			int begin	= row;
			for(int j = i+1; j<rowCount; j++) {
				if (row+1 == rowGeometry[j]) {
					row++;
					i = j;
				} else {
					break;
				}
			}
			if (fillEnabled) {
				sheet.setHidden(begin, row, false);
			}
			last = row;
		}
		if (last != target.getRight()) {
			sheet.setHidden(last+1, target.getRight(), true);
		}
		setLastCount(rowCount);
		setBusy(rowCount < target.getWidth()-1);
	}

}
