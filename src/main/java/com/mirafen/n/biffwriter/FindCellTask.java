package com.mirafen.n.biffwriter;

import com.mirafen.sheet.TextShape;

class FindCellTask extends BaseTask {
	private SheetRecord currentCell;
	
	FindCellTask(DateFillContext context) {
		super(context, (short) 27, TextShape.DEFAULT_SOURCE);
	}
	
	
	@Override
	public boolean advance() {
		
		// search the tables of the active sheet from the last one for a table
		// whose column header row holds the current location
		if (isEnabled()) {
			com.mirafen.sheet.Cell sheet = getView().getSheetHost().getCell();
			int count = sheet.getTableCount();
			
			// Tables are tried from the last one down, so a later table wins when several match.
			while (count-->0) {
				SheetRecord cell = sheet.getTable(count);
				// Set for every table tried, so apply selects the table that matched.
				currentCell = cell;
				
				if (cell.isActive()) {
					// Only tables with more than one row above the data rows, or with no column
					// fields, are checked.
					if (cell.getFirstDataRow()-cell.getLocation().getLeft() > 1 || cell.getColumnAxis().size() == 0) {
						if (location.getRow() == cell.getLocation().getLeft()
							&& location.getColumn() >= cell.getFirstDataColumn()+cell.getColumnAxis().size()
							&& location.getColumn() <= cell.getLocation().getBottom()) {
							// Skips locations more than 0.4 rows past the table's first row and
							// goes on with the next table.
							if (location.getRowPosition() > cell.getLocation().getLeft()+ 0.4) {
								continue;
							}
							
							// we found a match
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}
	
	@Override
	public boolean apply() {
		// Selects the table in mode 1, or when the location lies outside the current selection.
		if (getMode() == 1 || !getView().getSheetHost().getSelection(this).hasCellAt(location.getRow(), location.getColumn())) {
			// the whole table becomes the selection (CellRange keeps rows in left/right)
			com.mirafen.sheet.CellRange area = currentCell.getRange();
			getView().getSheetHost().setSelection(area.getLeft(), area.getTop(), area.getRight(), area.getBottom());
		}
		
		super.apply();
		
		return true;
	} 
}
