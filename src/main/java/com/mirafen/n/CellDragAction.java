package com.mirafen.n;

import com.mirafen.CellException;
import com.mirafen.sheet.BookModel;
import com.mirafen.sheet.CellFillAction;
import com.mirafen.sheet.CellPosition;
import com.mirafen.sheet.CellRange;
import com.mirafen.sheet.Command;
import com.mirafen.sheet.InPlaceEditor;
import com.mirafen.sheet.RangeBase;
import com.mirafen.sheet.SheetHost;
import com.mirafen.sheet.SheetView;
import com.mirafen.sheet.TextShape;
import com.mirafen.ui2.ModelEvent;

public class CellDragAction extends CellFillAction
{
	CellRange dragRange = new CellRange();

	CellPosition cellPos = new CellPosition();

	/** The cell (row, column; -1 on a heading) where a press inside the selection took it; null when none is carried. */
	CellPosition dragFrom;

	public CellDragAction(SheetView selectionManager, short kind, boolean stock)
	{
		super(selectionManager, kind, stock);
	}

	CellDragAction(SheetView selectionManager) 
	{
		super(selectionManager, (short) 22, true);
	}

	@Override
	protected ModelEvent createUpdate(ModelEvent.EventType type) 
	{
		// The feedback shape is built on the sheet's current command, so it reflects the selection
		// at the moment feedback is requested.
		return new TextShape(this, type, getSheetData().getSelection(this));
	}

	@Override
	public boolean canLeave()
	{
		boolean ok = super.canLeave();
		if(dragFrom != null)
		{
			dropSelection(ok);
		}
		// The mode is cleared only after the superclass has checked it, so the next gesture never
		// starts with a stale drag mode.
		mode = null;	
		return ok;
	}

	/**
	 * The release of a press inside the selection: on the pressed cell it selects as a press
	 * outside the selection does; elsewhere the selected block moves by the rows and columns
	 * between the two cells (whole rows only up or down, whole columns only sideways), and the
	 * selection with it.
	 */
	private void dropSelection(boolean ok)
	{
		SheetHost sheet = getSheetData();
		CellPosition from = dragFrom, to = new CellPosition(from);
		int index = sheet.findPane(getRow(), getColumn());
		if(index >= 0)
		{
			sheet.getSpanInfo(index, 127).adjustAnchor(getRow(), getColumn(), to, true, true);
		}
		if(ok && to.getRow() == from.getRow() && to.getColumn() == from.getColumn())
		{
			// commit sees dragFrom and presses as outside the selection
			commit();
			return;
		}
		dragFrom = null;
		Command cmd = sheet.getSelection();
		BookModel model = sheet.getModel();
		if(!ok || model == null || !model.isAllowMoveRange() || mode == TextShape.MODE_LIST || cmd.getRangeCount() != 1)
		{
			return;
		}
		RangeBase range = cmd.getRange(0);
		int rowDelta = range.spansAllColumns() ? 0 : to.getRow() - from.getRow();
		int colDelta = range.spansAllRows() ? 0 : to.getColumn() - from.getColumn();
		if(rowDelta == 0 && colDelta == 0)
		{
			return;
		}
		int row1 = range.getLeft(), col1 = range.getTop(), row2 = range.getRight(), col2 = range.getBottom();
		try
		{
			model.moveRange(row1, col1, row2, col2, rowDelta, colDelta);
		}
		catch(CellException e)
		{
			sheet.reportError(e);
			return;
		}
		sheet.setSelection(col1 + colDelta, row1 + rowDelta, col2 + colDelta, row2 + rowDelta, cmd.getCol() + colDelta, 
				cmd.getRow() + rowDelta, cmd.anchor.col + colDelta, cmd.anchor.row + rowDelta, true);
	}

	@Override
	public boolean isEditable()
	{
		SheetHost sheet = getSheetData();
		
		Command cmd = sheet.getSelection();
		
		boolean inPlaceEditing = sheet.getTextEditor().getControl() instanceof InPlaceEditor;
		
		SheetView manager = (SheetView) owner;
		
		// This method always returns true; its only effect is moving the active cell to the anchor
		// adjusted for the cell under the pointer.
		// A selection taken by a press inside it stays as it is until the release drops it.
		if(manager.isBusy() || (manager.isEditMode() && inPlaceEditing) || dragFrom != null)
		{
			return true;
		}
		
		int cmdCount = cmd.getRangeCount();
		// With no selected range or a locked sheet, the anchor is left where it is.
		if(cmdCount == 0 || sheet.isLocked())
		{
			return true;
		}

		CellPosition initPos = cmd.anchor.toPosition();
		
		int row = getRow();
		int col = getColumn();
		int index = sheet.findPane(row, col);
		if(index >= 0)
		{
			SpanInfo si = sheet.getSpanInfo(index, 127);

			si.adjustAnchor(row, col, initPos, active, exclusive);
		}
		((SheetView) owner).setActiveCell(initPos.getColumn(), initPos.getRow(), true);	

		return true;
	}

	@Override
	public boolean isSelectable() 
	{

		// Where the user may not select, a press on the sheet leaves the selection as it is.
		BookModel model = getSheetData().getModel();
		if(!super.isSelectable() || (model != null && !model.isAllowSelections()))
		{
			return false;
		}

		SheetHost sheet = getSheetData();
		int row = getRow(); 
		int col = getColumn();

		int index = sheet.findPane(row, col);

		if(index >= 0)
		{
			SpanInfo si = sheet.getSpanInfo(index, 127);

			// Kind 26 is used above the row split and right of the column split, kind 27 below the
			// row split and left of it, and 22 elsewhere. Holding extend and add together always
			// gives 22.
			if(row <= si.rowHeader.splitPos)
			{			
				setKind((col > si.columnHeader.splitPos && (!isExtendMode() || !isAddMode())) ? (short) 26 : (short) 22);
			}
			else
			{
				setKind((col <= si.columnHeader.splitPos && (!isExtendMode() || !isAddMode())) ? (short) 27 : (short) 22);
			}
		}
		return true;
	}

	@Override
	public boolean commit()
	{
		// This is reset first so a mode left from an earlier press cannot reach super.commit()
		// below.
		mode = null;
		boolean ret = true;
		// The release of a press inside the selection that did not leave its cell presses again,
		// as outside the selection.
		boolean reselect = dragFrom != null;
		dragFrom = null;

		SheetHost sheet = getSheetData();

		SheetView selectionManager = (SheetView) owner;

		boolean inPlaceEditing = sheet.getTextEditor().getControl() instanceof InPlaceEditor;

		if(!selectionManager.isEditMode() || !inPlaceEditing)
		{		
			sheet.requestFocus();

			int row = getRow();
			int col = getColumn();

			Command cmd = sheet.getSelection();

			int index = sheet.findPane(row, col);

			if(index >= 0)
			{
				sheet.loadPosition(index, cellPos);

				SpanInfo si = sheet.getSpanInfo(index, 127);

				exclusive = true;
				active = true;

				if(!reselect && sheet.getTextEditor().canDragFill() && cmd.getSelectionType() == 0 && cmd.getRangeCount() > 0)
				{
					int dragRow = -1;

					// On a row header both drag coordinates stay -1, so only a full-column range
					// can start a drag. A column header likewise allows only a full-row range.
					if(row < si.bounds.start || row > si.rowHeader.headerEnd) 
					{
						if(si.rowHeader.locate(row, cellPos, false))
						{
							dragRow = cellPos.getColumn();
						}
						else
						{
							// If the pointer maps to no cell, the press is ignored and the
							// selection stays unchanged.
							return true;
						}
					}

					int dragCol = -1;

					if(col > si.columnHeader.headerEnd) 
					{
						if (si.columnHeader.locate(col, cellPos, false))
						{
							dragCol = cellPos.getRow();
						}
						else
						{
							return true;
						}
					}

					// pick the drag mode from the selected range under the pointer
					for(int i = 0; i < cmd.getRangeCount(); i++)
					{
						RangeBase range = cmd.getRange(i);

						// a single selected cell is not picked up: a drag from it selects a block
						if(range.getTop() == range.getBottom() && range.getLeft() == range.getRight())
						{
							continue;
						}

						boolean fullRowSelected = range.spansAllRows();
						boolean fullColSelected = range.spansAllColumns();

						if(dragRow > -1 && dragCol > -1)
						{
							if(dragRow >= range.getTop() && dragRow <= range.getBottom() && 
									dragCol >= range.getLeft() && dragCol <= range.getRight())
							{
								if(fullRowSelected && fullColSelected)
								{
									mode = TextShape.MODE_ALL;
								}
								else if(fullRowSelected)
								{
									mode = TextShape.MODE_ROWS;
								}
								else if(fullColSelected)
								{
									mode = TextShape.MODE_COLUMNS;
								}
								else
								{
									if (sheet.hasDataList() && sheet.getDataList().getSource() != null)
									{
										mode = TextShape.MODE_LIST;
									}
									else
									{
										mode = TextShape.MODE_ALL;
									}
								}

								break;
							}
						}
						else if((fullRowSelected && dragCol >= range.getLeft() && dragCol <= range.getRight()))
						{
							mode = TextShape.MODE_ROWS;
							break;
						}
						else if((fullColSelected && dragRow >= range.getTop() && dragRow <= range.getBottom()))
						{
							mode = TextShape.MODE_COLUMNS;					
							break;
						}
					}			

					if(mode != null)
					{
						// the release drops what the press took (canLeave)
						dragFrom = new CellPosition(dragCol, dragRow);
						sheet.getTextEditor().setObjectMode(false);
						super.commit();

						return ret;
					}
				}

				// A press on the row header band spans every row and puts the cursor on the first
				// visible row.
				if(row >= si.bounds.start && row <= si.rowHeader.headerEnd) 
				{
					dragRange.setRowSpan(0, 16383);
					cellPos.setColumn(si.rowHeader.getFirstVisible());
					exclusive = false;
				}
				else
				{
					if(si.rowHeader.locate(row, cellPos, false))
					{
						dragRange.setSingleRow(cellPos.getColumn());
					}
					else
					{
						return true;
					}
				}

				if(col <= si.columnHeader.headerEnd) 
				{
					dragRange.setColumnSpan(0, 1048575);
					cellPos.setRow(si.columnHeader.getFirstVisible());
					active = false;
				}
				else
				{
					if(si.columnHeader.locate(col, cellPos, false))
					{
						dragRange.setSingleColumn(cellPos.getRow());
					}
					else
					{
						return true;
					}
				}	

				// On a locked sheet the selection is replaced outright, and no drag mode is set.
				if(sheet.isLocked())
				{
					sheet.setSelection(  dragRange.getFirstColumn(), dragRange.getFirstRow(), dragRange.getLastColumn(), dragRange.getLastRow(), 
							cellPos.getColumn(), cellPos.getRow(), cellPos.getColumn(), cellPos.getRow(), false);

					return ret;
				}

				boolean fullRowSelected = dragRange.spansAllRows();
				boolean fullColSelected = dragRange.spansAllColumns();

				if(isExtendMode() && isAddMode() && (fullRowSelected || fullColSelected))
				{
					if(fullRowSelected)
					{
						if(fullColSelected)
						{
							cmd.selectAll(true);
						}
						else
						{
							cmd.selectRows(true);
						}
					}
					else
					{
						cmd.selectColumns(true);
					}
					// the view shows the widened selection and tells its listeners
					sheet.setActiveCell(cmd.getRow(), cmd.getCol());
				}
				else
				{
					boolean endDrag = true;

					if(!isExtendMode() && !isAddMode())
					{
						// A plain press keeps a lone range and clears several; setSelection below
						// then replaces it.
						if(cmd.getRangeCount() != 1)
						{
							cmd.clear();
						}
					}
					else if(cmd.getRangeCount() > 0)
					{
						endDrag = false;

						if(isAddMode())
						{
							// In add mode the selection is extended to the top-left of the pressed
							// row or column, not added as a new range.
							cmd.extendSelection(dragRange.getFirstColumn(), dragRange.getFirstRow());//top left
						}
						else
						{
							cmd.addRange(dragRange);
							cmd.setActiveCell(cellPos.getColumn(), cellPos.getRow(), cmd.getCurrentIndex());
						}
					}

					if(endDrag)
					{
						sheet.setSelection(  dragRange.getFirstColumn(), dragRange.getFirstRow(), dragRange.getLastColumn(), dragRange.getLastRow(), 
								cellPos.getColumn(), cellPos.getRow(), cellPos.getColumn(), cellPos.getRow(), true);
					}
					else
					{
						// the view shows the extended selection and tells its listeners
						sheet.setActiveCell(cmd.getRow(), cmd.getCol());
					}
				}

				if(isDragEnabled())
				{
					// More than one range can only be dragged as a whole.
					if((fullRowSelected && fullColSelected) || cmd.getRangeCount() > 1)
					{
						mode = TextShape.MODE_ALL;
					}
					else if(fullRowSelected)
					{
						mode = TextShape.MODE_ROWS;
					}
					else if(fullColSelected)
					{
						mode = TextShape.MODE_COLUMNS;					
					}
					else if (cmd.getRangeCount() > 0)
					{
						if (sheet.hasDataList() && sheet.getDataList().getSource() != null)
						{
							mode = TextShape.MODE_LIST;
						}
						else
						{
							mode = TextShape.MODE_ALL;
						}
					}
					else
					{
						mode = null;
					}
				}
			} 
		}

		// With no mode, the superclass commit is skipped and no drag begins.
		if(mode != null)
		{
			super.commit();
		}

		return ret;	
	}		
}
