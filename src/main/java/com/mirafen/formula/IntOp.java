/*
 * A formula token that carries one fixed integer. Evaluating it writes that integer into the
 * result cell and moves on to the following token. Rendering formats it into a freshly pushed
 * parser buffer. Serialization writes the token id and then the int.
 */
package com.mirafen.formula;

import com.mirafen.core.CharTable;
import com.mirafen.core.TextBuffer;
import com.mirafen.sheet.CopyContext;

/**
 * IntOp holds an integer value.
 *
 */
public class IntOp	extends FormulaToken
	{
	public IntOp(int value,short op,int offset)
		{
		super(op,offset);
		this.value = value;
		}
	
	/**
	 * Same as the other constructor with value and op swapped, so either argument order builds the
	 * same token.
	 */
	public IntOp(short op,int value,int offset)
		{
		super(op,offset);
		this.value = value;
		}

	@Override
	public FormulaToken copy(CopyContext cellDelta)
		{
		return new IntOp(value,getType(),getAux());
		}
	
	/**
	 * Integer value
	 */
	private int value;
	
	@Override
	public boolean equalTo(FormulaToken token)
		{
		if( !super.equalTo(token) )
			return false;
		IntOp op = (IntOp)token;
		return this.value == op.value;
		}

	@Override
	public void evaluate(EvalContext context) throws InterruptedException
		{
		context.currentToken = after;
		Cell resultCell = context.resultCell();
		resultCell.setInteger(value);
		}
	
	@Override
	public void hashInto(Formula formula)
		{
		super.hashInto(formula);	
		formula.addHash(value);
		}
	

	
	/**
	 * Render initiates the rendering of this value to (sub)formula text buffer.
	 * 
	 * @param context		the parser context
	 */
	@Override
	public void render(FormulaParser context)
		{
		TextBuffer b = context.buffers[++context.bufferTop];
		
		// The character table for the host and the settings' minor value is fetched or created
		// before formatting.
		CharTable table = CharTable.getOrCreate(context.context.host,context.settings.minor);
		context.formatRule.apply(value,table,b);
		}

	@Override
	public int getMinArgs()  
		{
		return 12336;
		}

	@Override
	public int getMaxArgs()
		{
		return 12336;
		}  


	@Override
	public void serialize(RecordBuffer formula)
		{
		formula.writeTokenId(this.getType());
		formula.writeInt(value);
		}	

	}
