/*
 * Routes each copy, assign and dispose hook through applyStrategy, which picks the work by
 * MergePolicy. applyStrategy tests isCopied, then isBorrowed, then isTransient, runs the base
 * copyBase, a borrowed base assignment, or the base disposeBase, and does nothing if no test
 * holds.
 */
package com.mirafen.core;

public class ReferenceObjectImpl extends ReferenceObject {
	public ReferenceObjectImpl() {
	}

	protected ReferenceObjectImpl(ReferenceObjectImpl source, EvalContext context) {
		super(source, context);
	}
	
	protected void assertValidImpl() {
	}
	
	protected final Copyable createCopy(EvalContext source) {
		// The instance comes from createBase, which subclasses may override, and then the clone
		// runs applyStrategy with this under the always-shared policy.
		ReferenceObjectImpl clone = (ReferenceObjectImpl) createBase(source);

		clone.applyStrategy(this, source, MergePolicy.alwaysShared());

		return clone;
	}

	protected Copyable createBase(EvalContext source) {
		return super.createCopy(source);
	}

	protected final void assignWith(Owner origin, EvalContext context,
			boolean destFirst) {
		// When the destination is written first, the origin runs applyStrategy with this object,
		// and if the borrowed test holds this ends in this object's base assignWith with the
		// origin as argument.
		if (destFirst && (origin != null))
			((ReferenceObjectImpl) origin).applyStrategy(this, context,
					MergePolicy.borrowedPolicy());
		else
			super.assignWith(origin, context, destFirst);
	}

	private final void assignBase(Owner origin, EvalContext context,
			boolean destFirst) {
		super.assignWith(origin, context, destFirst);
	}

	protected final void onCopied(CellSink clone, EvalContext context) {
		applyStrategy(clone, context, MergePolicy.defaultPolicy());
	}

	protected final void copyBase(CellSink clone, EvalContext context) {
		applyStrategy(clone, context, MergePolicy.copyOnWritePolicy());
	}

	protected final void disposeBase() {
		// Dispose receives no context, so one is acquired for the call and released afterward.
		EvalContext context = EvalContext.acquire();
		applyStrategy(this, context, MergePolicy.transientPolicy());
		context.release();
	}

	protected void applyStrategy(CellSink clone, EvalContext context,
			MergePolicy strategy) {
		// The argument must be a ReferenceObjectImpl, or the cast fails.
		ReferenceObjectImpl src = (ReferenceObjectImpl) clone;

		if (strategy.isCopied())
			super.copyBase(clone, context);
		else if (strategy.isBorrowed())
			src.assignBase(this, context, true);
		else if (strategy.isTransient())
			super.disposeBase();
	}

	private static Class[] strategyTypes 
			= { CellSink.class, EvalContext.class, MergePolicy.class };
}
