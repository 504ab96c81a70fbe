package com.mirafen.core;

/**
 * The copy bookkeeping of one shared list (ElementList): under a copy context the list is copied
 * at most once, and its copy is registered in the context so that its elements and other
 * holders find the same copy. The list is reached through a BaseAccessor.
 */
public class Dispatcher {

	/**
	 * The callbacks through which a dispatcher reaches the list that owns it.
	 */
	public static abstract class BaseAccessor {
		public abstract Dispatcher getDispatcher(Resettable state);

		/** owner hands its state over to state, its copy. */
		public abstract void assignFrom(Owner owner, Resettable state, EvalContext context, boolean shared);

		/** A new copy of owner. */
		public abstract Copyable copyOf(Owner owner, EvalContext context);

		/** state (the original) is told that sink was filled from it. */
		public abstract void copyIntoTarget(CellSink sink, Resettable state, EvalContext context);

		/** state takes over the contents of sink. */
		public abstract void copyFromSource(CellSink sink, Resettable state, EvalContext context);

		public abstract void disposeOwner(Owner owner);

		/** Whether owner has a value of its own in the context. */
		public abstract boolean canDisposeOf(Owner owner, EvalContext context);

		public abstract Resettable createStateOf(Owner owner, EvalContext context);
	}

	/**
	 * The key of the copy registered in the last copy context, 0 when none.
	 */
	private long key;

	public Dispatcher() {
	}

	private static boolean isCopying(EvalContext context) {
		return context != null && !context.isShared();
	}

	private void register(Resettable owner, Owner copy, EvalContext context) {
		if (isCopying(context) && copy != null && copy != owner && !context.isCurrent(key)) {
			key = context.register(owner, copy);
		}
	}

	/**
	 * Whether owner already has a copy (or a value of its own) in the context.
	 */
	public boolean isOwnedBy(Resettable owner, EvalContext context, BaseAccessor accessor) {
		if (context != null && context.isCurrent(key)) {
			return true;
		}
		return accessor.canDisposeOf(owner, context);
	}

	/**
	 * owner's copy in the context, made now if there is none yet; owner itself without a context
	 * or in a shared one.
	 */
	public Owner beginCopy(Resettable owner, EvalContext context, BaseAccessor accessor) {
		if (!isCopying(context)) {
			return owner;
		}
		if (context.isCurrent(key)) {
			return context.lookup(key, owner);
		}
		Copyable copy = accessor.copyOf(owner, context);
		register(owner, (Owner) copy, context);
		return (Owner) copy;
	}

	/**
	 * Makes copy owner's copy in the context and hands owner's state over to it.
	 */
	public void copyFrom(Resettable owner, Resettable copy, EvalContext context, boolean shared,
			BaseAccessor accessor) {
		register(owner, copy, context);
		accessor.assignFrom(owner, copy, context, shared);
	}

	/**
	 * Fills target from source (source's dispatcher records target as its copy).
	 */
	public void copyFrom(Resettable source, Resettable target, Dispatcher sourceDispatcher, EvalContext context,
			BaseAccessor accessor) {
		sourceDispatcher.register(source, target, context);
		accessor.copyFromSource(source, target, context);
		accessor.copyIntoTarget(target, source, context);
	}

	/**
	 * The new instance for owner in the context: the copy already made in it, or a new one.
	 */
	public Copyable createCopy(Resettable owner, EvalContext context, BaseAccessor accessor) {
		if (isCopying(context) && context.isCurrent(key)) {
			return (Copyable) context.lookup(key, owner);
		}
		Copyable copy = accessor.copyOf(owner, context);
		if (copy instanceof Owner) {
			register(owner, (Owner) copy, context);
		}
		return copy;
	}

	public void dispose(Resettable owner, BaseAccessor accessor) {
		accessor.disposeOwner(owner);
	}
}
