package com.mirafen.formula;

import com.mirafen.core.CellGrid;
import com.mirafen.core.CellValue;
import com.mirafen.sheet.CopyContext;

/**
 * Tests a condition and branches: true continues at after, false at next.
 */
public class RangeTestOp  extends CopyRangeOp
	{
	/**
	 * When set, a false test leaves the result cell as it is
	 * and unwinds the stack.
	 */
	boolean inverted = false;
	
	@Override
	public void evaluate(EvalContext context) throws InterruptedException
		{
		if (kind!=KIND_NONE)
			{
			Cell target = context.cursor;
			target.toGrid();
			CellGrid grid = target.grid;
			boolean hasTrue = false;
			boolean hasFalse = false;
			int height = 0;
			int width = 0;
			int rows = grid.getHeight();
			while( rows-- > 0 )
				{
				CellValue[] values = grid.getRow(rows);
				int columns = grid.getWidth();
				while( columns-- > 0 )
					{
					CellValue cellValue = values[columns];
					if( cellValue.isNotAvailable() )
						{
						int marker = 1;
						}
					if( cellValue.type==4 && cellValue.number==2.0 )
						{
						int marker = 1;
						}
					
					// Non-logical values count only when resolve succeeds, so a grid with none of
					// them sets neither flag.
					if( cellValue.isBool() || cellValue.parse(context.engine.host))
						{
						if( cellValue.isNonZero() )
							hasTrue = true;
						else
							hasFalse = true;
						}
					}
				}

			target.setFlags(hasTrue,hasFalse);
			// One true element is enough to take the true branch.
			if( hasTrue )
				context.currentToken = after;
			else
				{
				context.currentToken = next;
				if (!inverted)
					context.getResult().setEmpty();
				}
			}
		else
			{
			Cell target = context.popCursor();
			if (!target.isEmpty())
				if (!target.test(context, false))
					{
					// A non-empty cell failing the test is put back as the result and skips the
					// branch: the token whose after is next ends it, and if that token is a
					// CopyRangeOp evaluation continues at its next.
					context.forwardCursor();
					FormulaToken next = this.after;
					while (next.after != this.next)
						next = next.after;
					context.currentToken = (next instanceof CopyRangeOp) ? ((CopyRangeOp)next).next : this.next;
					return;
					}				
			if (target.isTrue())
				{
				context.currentToken = after;
				return;
				}
			else if (inverted)
				context.forwardCursor();
			context.currentToken = this.next;
			}
		}

	@Override
	public FormulaToken copy(CopyContext cellDelta)
		{
		/* duplicate this if */
		RangeTestOp f = new RangeTestOp();
		f.next = next;
		f.kind = kind;
		f.inverted = inverted;
		return f;
		}
	
	@Override
	public void serialize(RecordBuffer formula)
		{
		formula.writeTokenId(this.getType());
		
		formula.writeByte(2);		
			
		FormulaToken start;
		// An inverted test stores the last token before next instead of next itself.
		if( inverted )
			{
			start = after;
			while( start.after != next )
				start = start.after;
			}
		else
			start = next;
		formula.addRef(start,0);
		}
	
	}
