/*
 * Wraps a BaseFunction as a formula token and hands evaluation, the type code, parameter limits
 * and argument rendering to that function. The token adds only a hidden flag, which suppresses
 * rendering. In both the binary and record forms it writes the function's parameter count. Two
 * calls are equal only when the base comparison passes and they hold the very same function
 * object.
 */
package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;

public class FunctionCall extends FormulaToken {
	public BaseFunction function;

	public boolean hidden;

	@Override
	public FormulaToken copy(CopyContext copyContext) {
		FunctionCall functionCall = new FunctionCall(this.function, this.getExtra(), this.getOffset());
		// The copy holds the same function object, which is exactly what equalTo compares.
		functionCall.hidden = this.hidden;
		return functionCall;
	}

	@Override
	public boolean equalTo(FormulaToken other) {
		if (!super.equalTo(other)) {
			return false;
		}
		FunctionCall functionCall2 = (FunctionCall) other;
		return this.function == functionCall2.function;
	}

	/** The stack cells of the call's arguments. */
	@Override
	public int getCellCount() {
		return this.function.minArgs;
	}

	@Override
	public void evaluate(EvalContext evalContext) throws InterruptedException {
		// currentToken is set before the function runs, so evaluation continues at successor
		// unless the function itself changes it.
		evalContext.currentToken = this.successor;
		this.function.evaluate(evalContext);
	}

	@Override
	int getFunctionIndex() {
		return this.function.functionIndex;
	}

	@Override
	public int getTypeCode() {
		return this.function.getTypeCode();
	}

	@Override
	public int getMinParams() {
		return this.function.getMinParams();
	}

	@Override
	public int getMaxParams() {
		return this.function.getMaxParams();
	}

	@Override
	public void writeTo(Formula formula) {
		super.writeTo(formula);
		// The function's parameter count follows the base data.
		formula.writeInt(this.function.getParamCount());
	}

	public FunctionCall(final BaseFunction function, final short extra, final int offset) {
		super(extra, offset);
		this.function = function;
	}

	@Override
	public void render(final FormulaParser formulaParser) {
		// Hidden calls render nothing and leave bufferTop unchanged.
		if (this.hidden) {
			return;
		}
		// renderArgs returns the buffer index to continue from, so bufferTop must be taken from its
		// result.
		formulaParser.bufferTop = this.function.renderArgs(formulaParser, this.function.functionIndex, formulaParser.bufferTop);
	}

	@Override
	public void writeRecord(final RecordBuffer recordBuffer) {
		recordBuffer.writeTokenIdCopy((int) this.getExtra());
		// The parameter count follows the token id as an unsigned short.
		recordBuffer.writeUnsignedShort(this.function.getParamCount());
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
