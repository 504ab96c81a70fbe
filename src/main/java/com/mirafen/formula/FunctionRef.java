/*
 * Formula token for a function call, whose kind is used as the argument count by beginArgs,
 * getCellCount and apply, and also serves as its type code. evaluate() moves the context on to the
 * next token, opens kind arguments and runs the function. render and applyTo replace the top
 * argument texts in the parser's buffer with the call's text. writeTo and writeBinary serialize
 * the opcode and the kind.
 */
package com.mirafen.formula;

import com.mirafen.sheet.CopyContext;

public class FunctionRef extends FormulaToken {

	public BaseFunction operation;
  public byte kind;

	public FormulaToken duplicate(CopyContext ctx) {
		return new FunctionRef( operation, kind, getTokenId(), getFlags());
	}

  public boolean matches(FormulaToken t) {
  	if ( !super.matches( t)) return false;
  	FunctionRef bt = (FunctionRef)t;
    // Two tokens match only when the base token checks pass and both the function object and the
    // kind are the same.
    return operation == bt.operation && kind == bt.kind;
  }

  public void evaluate(EvalContext ctx) throws InterruptedException {
  	ctx.currentToken = next;
  	ctx.beginArgs( kind);
  	operation.evaluate( ctx, kind);
    // pending is set only after the function has run, so it is left holding this function's index.
    ctx.pending = operation.functionIndex;
  }

	int typeCode() {
		return kind;
	}

	/** The stack cells of the call's arguments. */
	@Override
	public int getCellCount() {
		return kind;
	}

	public int argCount() {
		return operation.argCount();
	}

	public int minArgs() {
		return operation.minArgs();
	}

	public int maxArgs() {
		return operation.maxArgs();
	}

	/** Writes the call with its kind arguments (the texts on top of the parser's stack). */
	public void render(FormulaParser parser) {
		parser.bufferTop = operation.apply(parser, kind, parser.bufferTop);
	}

	public void writeTo(Formula w) {
    super.writeTo( w);
    w.writeInt( operation.getCode());
    w.writeInt( kind);
  }

	public FunctionRef(BaseFunction operation, int type, short id, int flags) {
		super(id, flags);
		this.operation = operation;
		this.kind = (byte)type;
	}
	
	public void applyTo(FormulaParser parser) {
		parser.bufferTop = operation.apply(parser, kind, parser.bufferTop);
	}

	public void writeBinary( RecordBuffer record) {
		
		short opcode = operation.getCode();

		// In the narrow record form, opcode 70 with more than one argument raises the record's
		// overflowed flag, but the token is still written.
		if ( !record.wide) {
			switch ( opcode) {
				case 70:
					if ( kind > 1)
						record.overflowed = true;
					break;
			}
		}
		
    // Fields go out in a fixed order: the token id, then kind as one byte, then the opcode as an
    // unsigned short.
    record.writeTokenIdCopy( getTokenId());

		record.writeByte( kind);
		
		record.writeUnsignedShort( opcode);
	}

	public String toString() {
		return super.toString();
	}

}
