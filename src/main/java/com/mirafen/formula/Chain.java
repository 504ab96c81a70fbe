/*
 * Pairs a head and a tail ArrayHolder with the engine that owns them. On a copy, link() swaps each
 * end for the engine's interned holder with the same key and then interns the new chain itself, so
 * equal chains become one shared object. Because of this interning, compare() can test the ends by
 * identity. markUsed() carries the mark from the chain to both ends.
 */
package com.mirafen.formula;

import com.mirafen.core.Copyable;
import com.mirafen.core.NodeArray;
import com.mirafen.core.Slot;
import com.mirafen.core.CellSink;
import com.mirafen.sheet.CopyContext;
import com.mirafen.sheet.Linkable;
import com.mirafen.sheet.Workbook;

public class Chain extends Slot implements Linkable {

	NodeArray owner;
	public SheetEngine evaluator;
	public ArrayHolder head;
	public ArrayHolder tail;
	boolean linked;
	
	public Chain(ArrayHolder headLink, ArrayHolder tailLink, SheetEngine evaluator) {
		head = headLink;
		tail = tailLink;
		this.evaluator = evaluator;
	}
	
	// interns a copy of the chain in the engine's tables and registers it when linking is requested
	static Chain link(Chain chain, CopyContext context) {
		SheetEngine engine;
		Workbook book = context.getBook();
		if ( book!= null) {
			engine = (SheetEngine)book.getEngine();
			// && binds tighter than ||, so a full copy always rebuilds the chain, while otherwise
			// only a first linking pass of a chain with a null head does; in every other case the
			// given chain is kept.
			if ( context.isFullCopy() || 
					 context.isLinkRequested() && context.isInitial() && chain.head == null) {
				ArrayHolder head = null, 
									 tail = null;
				ArrayHolder inValue, outValue;
				if ( chain.tail != null) {
					inValue = new ArrayHolder( chain.tail.key);
					tail = (outValue = (ArrayHolder)engine.arrayTable.intern( inValue));
					// If intern returned the holder just made, it was new to the table, and
					// resetTable is called on the engine.
					if ( inValue == outValue) engine.resetTable();
				}
				if ( chain.head != null) {
					inValue = new ArrayHolder( chain.head.key);
					head = (outValue = (ArrayHolder)engine.arrayTable.intern( inValue));
					if ( inValue == outValue) engine.resetTable();
				}
				Chain newChain = new Chain( head, tail, engine);
				chain = (Chain)engine.chainTable.intern( newChain);
			}
			// Registration applies to the interned chain, or to the original when no copy was
			// made.
			if ( context.isLinkRequested()) engine.registerChain( chain);
		}
		return chain;
	}
	
	public Chain linkTo(CopyContext context) {
		return Chain.link( this, context);
	}

	public Copyable newInstance(com.mirafen.core.EvalContext info) {
		return new Chain(head, tail, evaluator);
	}

	/**
	 * Has no body: a new chain gets its ends and engine through its constructor.
	 */
	public void copy(CellSink v, com.mirafen.core.EvalContext info) {}

	public int compare(CellSink v) {
    Chain c = (Chain)v;
    return head == c.head && tail == c.tail ? 0 : 1;
	}

	@Override
	public void markUsed() {
		super.markUsed();
		if ( head != null) head.markUsed();
		if ( tail != null) tail.markUsed();
	}

}
