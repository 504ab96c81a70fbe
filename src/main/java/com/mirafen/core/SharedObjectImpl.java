/*
 * Routes binding, state copy, creation and disposal through applyStrategy, which by MergePolicy
 * either runs the base copyState, has the argument run the base onBind with this, or runs the base
 * disposeSelf. It does nothing when no policy test holds.
 */
package com.mirafen.core;

public class SharedObjectImpl extends SharedObject {
	public SharedObjectImpl() {
	}
	
	protected SharedObjectImpl(SharedObjectImpl source, EvalContext context) {
			super(source, context);
	}
	
	protected void assertValidImpl() {
		// empty implementation
	}
	
	protected final Copyable createInstance(EvalContext source) {
		SharedObjectImpl clone;

		clone = (SharedObjectImpl) createBase(source); 

		// The clone from createBase then runs applyStrategy with this under the always-shared
		// policy.
		clone.applyStrategy(this, source, MergePolicy.alwaysShared());

		return clone;
	}

	protected Copyable createBase(EvalContext source) {
		return super.createInstance(source);
	}

	protected final void onBind(Owner owner, EvalContext context) {
		// With an owner, the owner runs applyStrategy with this under the borrowed policy, which
		// can end in this object's base onBind with the owner; a null owner goes straight to the
		// base.
		if (owner != null)
			((SharedObjectImpl) owner).applyStrategy(this, context, MergePolicy
					.borrowedPolicy());
		else
			super.onBind(owner,context);
	}
	
	private final void onBindBase(Owner owner, EvalContext context, boolean broken) {
		super.onBind(owner,context);
	}

	protected final void copyState(CellSink source, EvalContext context) {
		applyStrategy(source, context, MergePolicy.copyOnWritePolicy());
	}

	protected final void disposeSelf() {
		// disposeSelf receives no context, so one is acquired and released around the call.
		EvalContext context = EvalContext.acquire();
		applyStrategy(this, context, MergePolicy.transientPolicy());
		context.release();
	}

	protected void applyStrategy(CellSink source, EvalContext context,
			MergePolicy strategy) {
		// The argument must be a SharedObjectImpl, or the cast fails.
		SharedObjectImpl src = (SharedObjectImpl) source;

		if (strategy.isCopied())
			super.copyState(source,context);
		else if (strategy.isBorrowed())
			src.onBindBase(this,context,true);
		else if (strategy.isTransient())
			super.disposeSelf();
	}

	private static Class[] strategyTypes 
			= { CellSink.class, EvalContext.class, MergePolicy.class };
}
