package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.sheet.CopyContext;

/**
 * 
 * Copies the result of a conditional into its result cell: the then or
 * else value chosen for each element of the condition, or, for an offset
 * kind, the operand picked by that offset.
 * 
 */
public class CopyRangeOp extends FormulaToken
	{		
	/* KINDS of ranges */
	short kind;
	/**
	 * Kinds below KIND_MIN other than KIND_NONE are offsets, and their sign is dropped before use.
	 */
	static short KIND_NONE = 0;
	static short KIND_MIN = 32000 + 1;
	static short KIND_SELF = 32002;
	static short KIND_MAX = 32003;
	static short KIND_RANGE_BASE = 32004;
	static short KIND_OFFSET_BASE = 32005;
		
	public FormulaToken next;
	
	public CopyRangeOp() 
		{
		super((short)25,0);
		}
	
	@Override
	public void evaluate(EvalContext context) throws InterruptedException
		{
		if (kind != KIND_NONE)
			{
			// Example: kind -2 or 2 takes the cell two slots before the current one as the channel
			// holding the chooser.
			if (kind < KIND_MIN)   /* offset range */
				{
				int rangeOffset = kind;
				if (rangeOffset < 0)
					rangeOffset = -rangeOffset;
				Cell channel = context.cellStack[context.cursor.index - rangeOffset];

				ChooseOperator chooseOp = channel.chooser;
				// The offset is bumped before each test, so with offset 2 and four operands it
				// tests 3 and then 4, jumping to operands[2] or operands[3] on the first match.
				while (rangeOffset++ != chooseOp.operands.length)
					{
					if (channel.text.getBit(rangeOffset))
						{
						context.currentToken = chooseOp.operands[rangeOffset - 1];
						return;
						}

					// Each operand that does not match gets an empty cell in its place.
					context.getResult().setEmpty();
					}

				// Reached only when no operand matched; the values are then copied by offset.
				this.copyFromOffset(context,channel);
				}
			else
				{
				if (kind <= KIND_MAX)
					{
					//the child of the current cell holds the condition
					Cell target = context.cursor;
					// KIND_SELF goes on to the else value (the following token) when the condition
					// below has false elements.
					if (kind == KIND_SELF)
						{
						Cell source = target.prev;
						if (source.isReady())
							{
							context.currentToken = this.after;
							return;
							}
						}
					copyBlock(context, target.prev, target, null);
					}

				else   //the current cell holds the else value
					{
					Cell target = context.cursor;
					// Above KIND_MAX the grandchild holds the condition, the child the then value
					// and the current cell the else value.
					copyBlock(context, target.prev.prev, target.prev , target);
					}
				}
			}

		// Every path that did not jump elsewhere continues at next.
		context.currentToken = this.next;
		}


	/**
	 * Fills thenCell from its own grid, read as the condition. A single condition value copies the
	 * whole chosen grid, while a larger condition chooses element by element.
	 */
	public void copyBlock(EvalContext context, Cell thenCell, Cell indicator, Cell elseCell) 
		{

		CellGrid inputGrid = thenCell.grid;

		int inputHeight = inputGrid.getHeight();
		int inputWidth = inputGrid.getWidth();

		if (1 >= inputHeight && 1 >= inputWidth)
			{
			Cell source;
			CellValue condition = inputGrid.getCell(0,0);
			// an error condition is the result, as an error element is below
			if (condition.isError())
				source = null;
			else if (condition.isNonZero())
				source = indicator;
			else
				source = elseCell; //this could be null
		
			if (source!=null)
				{
				source.toGrid();
				CellGrid outputGrid = source.grid;
				int outputHeight = outputGrid.getHeight();
				int outputWidth = outputGrid.getWidth();
				// The target is resized to the chosen grid first, so rows copy one to one.
				thenCell.resizeTo(outputHeight, outputWidth);
				CellGrid resultGrid = thenCell.values;
				int height = outputHeight;
				while (height-- > 0)
					{
					CellValue[] resultRow = resultGrid.getRow(height);
					CellValue[] outputRow = outputGrid.getRow(height);
					int width = outputWidth;
					while (width-- > 0)
						resultRow[width].assign(outputRow[width]);
					}
				}
			else
				thenCell.setFlag(false);
			}
		else
			{
			/* the then values as a grid, filled in place */
			indicator.toGrid();
			CellGrid thenGrid = indicator.values;

			int thenHeight = thenGrid.getHeight();
			int thenWidth = thenGrid.getWidth();

			int elseHeight = 0;
			int elseWidth = 0;
			CellGrid elseGrid = null;

			if (elseCell != null)
				{
				elseCell.toGrid();
				elseGrid = elseCell.grid;
				elseHeight = elseGrid.getHeight();
				elseWidth = elseGrid.getWidth();
				}
		
			// The then grid takes the condition's size, while thenHeight and thenWidth keep its
			// old size for the range checks below.
			thenGrid.resize(inputHeight, inputWidth);

			// Counting down leaves row 0 and column 0 of the then grid untouched until last, so a
			// one-row or one-column then value is still intact when it is repeated from there.
			int height = inputHeight;
			while (height-- > 0)
				{
				CellValue[] conditionCells = inputGrid.getRow(height);
				CellValue[] outputCells = thenGrid.getRow(height);
				int width = inputWidth;
				while (width-- > 0)
					{
					CellValue condition = conditionCells[width]; /* check condition criteria */
					CellValue result = outputCells[width];

					// Only logical and numeric conditions choose a value; errors pass through and
					// anything else becomes error 3.
					if (condition.isBool() || condition.isNumber())
						{
						if (condition.isNonZero()) /* check condition result */
							{
							// Inside the old then grid the value is already in place.
							if (height < thenHeight && width < thenWidth)
								{
								/* value already in place - inside then grid */
								continue;
								}
							// A one-row or one-column then grid is repeated across the condition;
							// any other size mismatch is an error. Example: a 1x2 then grid under
							// a 3x2 condition fills rows 1 and 2 from row 0, while a 2x2 one gives
							// error 7 in row 2.
							if (height >= thenHeight && thenHeight != 1
									|| width >= thenWidth && thenWidth != 1)
								result.setError((short) 7);
							else
								result.assign(thenGrid.getCell(thenHeight != 1 ? height : 0, thenWidth != 1 ? width : 0));
							}
						else
							{
							/* assign else value for results */
							if (elseCell == null)
								{
								// With no else value a false element becomes FALSE.
								result.setBool(false);
								}
							else
								{
								if (height < elseHeight && width < elseWidth)
									{
									/* assign value to result from result grid */
									result.assign(elseGrid.getCell(height,width));
									}
								else if (height >= elseHeight && elseHeight != 1/* not in vertical range */
										|| width >= elseWidth && elseWidth != 1)
									{
									/* out of range */
									result.setError((short) 7);
									}
								else
									{
									result.assign(elseGrid.getCell(elseHeight != 1 ? height : 0, elseWidth != 1 ? width : 0));
									}
								}
							}
						}
					else if (condition.isError())
						result.setError(condition.errorCode());
					else
						result.setError((short) 3);
					}
				}
			// The indicator takes thenCell's former values and state 0, while thenCell receives
			// the filled grid with state 10.
			indicator.setSourceGrid(thenCell.values);
			indicator.state = 0;
			thenCell.setSourceGrid(thenGrid);
			thenCell.state = 10;
			}

		// Both branches leave thenCell as the current cell.
		context.cursor = thenCell;
		}

	/**
	 * Replaces cell's values with those found at cells[index + value], each value being read
	 * as an offset.
	 */
	public void copyFromOffset(EvalContext context, Cell cell) {
		CellGrid sourceGrid = cell.values;
		int sourceHeight = sourceGrid.getHeight();
		int sourceWidth = sourceGrid.getWidth();

		ChooseOperator chooseOp = cell.chooser;
		// The chooser is detached so it is used only once.
		cell.chooser = null;

		if (1 >= sourceHeight && 1 >= sourceWidth)
			{
			CellValue offset = sourceGrid.getCell(0,0);
			// The cast truncates toward zero, so 2.7 gives offset 2 and -1.5 gives -1.
			int rowOffset = (int)offset.number;
			Cell source = context.cellStack[cell.index + rowOffset];

			source.toGrid();
			/* copy whole display grid */
			CellGrid resultGrid = source.grid;
			int gridHeight = resultGrid.getHeight();
			int gridWidth = resultGrid.getWidth();

			// The offset grid itself is resized and overwritten with the target's whole grid.
			sourceGrid.resize(gridHeight, gridWidth);

			int height = gridHeight;
			while (height-- > 0)
				{
				CellValue[] resultRow = sourceGrid.getRow(height);
				CellValue[] displayRow = resultGrid.getRow(height);
				int width = gridWidth;
				while (width-- > 0)
					resultRow[width].assign(displayRow[width]);
				}
			}
		else
			{
			/* use each value as an offset to find that cell */
			int height = sourceHeight;
			// Each element is replaced in place by the value at its own position in the cell its
			// offset names.
			while (height-- > 0)
				{
				CellValue[] sourceRow = sourceGrid.getRow(height);
				int width = sourceWidth;
				while (width-- > 0)
					{
					CellValue sourceValue = sourceRow[width]; /* this location */
					int rowOffset = (int)sourceValue.number;
					Cell source = context.cellStack[cell.index + rowOffset];
					source.toGrid();
					
					CellGrid resultGrid = source.grid;
					int gridHeight = resultGrid.getHeight();
					int gridWidth = resultGrid.getWidth();

					/* a single row or column is repeated */
					int srcRow = gridHeight != 1 ? height : 0;
					int srcCol = gridWidth != 1 ? width : 0;

					// A multi-row target shorter than the offset grid fails here: a 2-row target
					// read for row 3 gives error 7.
					if (srcRow < gridHeight && srcCol < gridWidth)
						{
						sourceValue.assign(resultGrid.getCell(srcRow, srcCol));
						}
					else   /* out of range */
						{
						sourceValue.setError((short) 7);
						}
					}
				}
			}

		context.cursor = cell;
		}



	/**
	 * Update the links to account for a token replacement in the formula tree.
	 * 
	 * When a new token is added to a formula, all links that referenced the existing node (old) now reference the new node (replacement).
	 */
	@Override
	public void replaceChild(FormulaToken old, FormulaToken replacement)
		{
		super.replaceChild(old, replacement);

		// next is a link beside the base class's children, so it must be redirected too.
		if (next == old)
			next = replacement;
		}
	
	/** A marker leaves no text: the call renders its arguments. */
	@Override
	public void render(FormulaParser parser)
		{
		}

	@Override
	public FormulaToken copy(CopyContext cellDelta)
		{
		CopyRangeOp f = new CopyRangeOp();
		// The copy points at the same next token, and cellDelta is not applied.
		f.next = next;
		f.kind = kind;
		return f;
		}
	
	@Override
	public void serialize(RecordBuffer formula)
		{
	    formula.writeTokenId(this.getType());
		formula.writeByte(8);
		formula.addRef(next,-1);  
		}
		
	}
