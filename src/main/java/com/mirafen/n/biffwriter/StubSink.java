/*
 * A Value that holds nothing: it compares equal to every value, writes a reset CellValue, returns
 * null as its object and reports type code 6. Its formatted text is a single empty TextBuffer,
 * created on first use and returned on every later call.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.TextBuffer;

public class StubSink extends Value {
	private TextBuffer text;

	StubSink() {
	}

	@Override
	public Copyable createInstance(EvalContext ctx) {
		return new StubSink();
	}

	@Override
	public int compare(com.mirafen.core.CellSink value) {
		return 0;
	}

	@Override
	protected TextBuffer formatText(CellContext context) {
		if (this.text == null) {
			this.text = new TextBuffer();
		}
		return this.text;
	}

	@Override
	protected Object asObject() {
		return null;
	}

	@Override
	protected void writeTo(CellValue to) {
		to.reset();
	}

	@Override
	protected int getTypeCode() {
		return 6;
	}

	@Override
	protected int compareWith(CellContext context, Value value, boolean arg2, boolean arg3) {
		return 0;
	}

}
