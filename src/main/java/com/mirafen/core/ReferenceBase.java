package com.mirafen.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Base of the shared reference objects (ReferenceObject). Under a copy context an object is
 * copied at most once: the copy is registered in the context against the original, and every
 * later request for the original's copy in that context gets the same object. Subclasses hook
 * in through a ReferenceStrategy.
 */
public abstract class ReferenceBase extends Composite {

	/**
	 * The callbacks through which the copy operations reach a subclass.
	 */
	public static abstract class ReferenceStrategy {
		/** The object holding the registration state of that. */
		public abstract ReferenceBase cast(Resettable that);

		/** owner hands its state over to source, its copy (write: bound, not copied). */
		public abstract void assignWith(Owner owner, Resettable source, EvalContext context, boolean write);

		/** A new, blank copy of owner. */
		public abstract Copyable createCopy(Owner owner, EvalContext context);

		/** source takes over the state of owner. */
		public abstract void copyBase(CellSink owner, Resettable source, EvalContext context);

		public abstract void disposeBase(Owner owner);

		/** original is told that copy was filled from it. */
		public abstract void onCopied(CellSink copy, Resettable original, EvalContext context);

		/** Whether owner has a value in the context beside a registered copy. */
		public abstract boolean hasContent(Owner owner, EvalContext context);

		/** An empty object of owner's kind to merge into, or null. */
		public abstract Resettable createEmpty(Owner owner, EvalContext context);
	}

	/**
	 * The key of the copy registered in the last copy context, 0 when none.
	 */
	private long key;

	public ReferenceBase() {
	}

	protected ReferenceBase(ReferenceBase source, EvalContext context) {
		super(source, context);
	}

	/** This object's copy in the context, or this object when it has none. */
	public abstract Owner resolve(EvalContext context);

	/** Makes origin this object's copy in the context. */
	public abstract void bindTo(Owner origin, EvalContext context);

	public Owner copyFor(EvalContext context) {
		return resolve(context);
	}

	public void assignFrom(Owner origin, EvalContext context) {
		bindTo(origin, context);
	}

	/**
	 * Fills target, an object of this kind, from this object.
	 */
	public void copyInto(CellSink target, EvalContext context) {
		((Copyable) target).copy(this, context);
	}

	private static boolean isCopying(EvalContext context) {
		return context != null && !context.isShared();
	}

	/**
	 * Registers copy as self's copy in the context, once per context.
	 */
	private static void register(ReferenceBase state, Resettable self, Owner copy, EvalContext context) {
		if (isCopying(context) && copy != null && copy != self && !context.isCurrent(state.key)) {
			state.key = context.register(self, copy);
		}
	}

	/**
	 * Whether self already has a copy (or a value) in the context.
	 */
	protected final boolean testWith(Resettable self, EvalContext context, ReferenceStrategy strategy) {
		ReferenceBase state = strategy.cast(self);
		if (context != null && context.isCurrent(state.key)) {
			return true;
		}
		return strategy.hasContent(self, context);
	}

	/**
	 * self's copy in the context; self when there is no context, the context is shared or no
	 * copy was made.
	 */
	protected final Owner resolveWith(Resettable self, EvalContext context, ReferenceStrategy strategy) {
		if (!isCopying(context)) {
			return self;
		}
		return context.lookup(strategy.cast(self).key, self);
	}

	/**
	 * Makes write self's copy in the context and hands self's state over to it.
	 */
	protected final void writeWith(Resettable self, Resettable write, EvalContext context, boolean destFirst,
			ReferenceStrategy strategy) {
		register(strategy.cast(self), self, write, context);
		strategy.assignWith(self, write, context, destFirst);
	}

	/**
	 * The new instance for self in the context: the copy already made in it, or a new one.
	 */
	protected final Copyable createWith(Resettable self, EvalContext context, ReferenceStrategy strategy) {
		ReferenceBase state = strategy.cast(self);
		if (isCopying(context) && context.isCurrent(state.key)) {
			return (Copyable) context.lookup(state.key, self);
		}
		Copyable copy = strategy.createCopy(self, context);
		if (copy instanceof Owner) {
			register(state, self, (Owner) copy, context);
		}
		return copy;
	}

	/**
	 * Fills target from source; target becomes origin's copy in the context.
	 */
	protected final void copyWith(Resettable origin, CellSink target, Resettable source, EvalContext context,
			ReferenceStrategy strategy) {
		if (target instanceof Owner) {
			register(strategy.cast(origin), origin, (Owner) target, context);
		}
		strategy.copyBase(source, (Resettable) target, context);
		strategy.onCopied(target, source, context);
	}

	protected final void disposeWith(Resettable self, ReferenceStrategy strategy) {
		strategy.disposeBase(self);
	}

	/**
	 * self's counterpart for the owner value in the context: the copy already made, or a new copy
	 * filled from self (into the empty object the strategy offers, if any).
	 */
	protected final Owner merge(Resettable self, Owner value, EvalContext context, ReferenceStrategy strategy) {
		if (!isCopying(context) || value == self) {
			return self;
		}
		if (context.isCurrent(strategy.cast(self).key)) {
			return resolveWith(self, context, strategy);
		}
		Resettable empty = strategy.createEmpty(self, context);
		CellSink copy = empty != null ? empty : (CellSink) createWith(self, context, strategy);
		copyWith(self, copy, self, context, strategy);
		return (Owner) copy;
	}

	/**
	 * A blank instance made through the class's copy constructor (Class, EvalContext).
	 */
	public Copyable newInstance(EvalContext context) {
		try {
			Constructor c = getClass().getDeclaredConstructor(new Class[] { getClass(), EvalContext.class });
			c.setAccessible(true);
			return (Copyable) c.newInstance(new Object[] { this, context });
		} catch (NoSuchMethodException e) {
			return super.newInstance(context);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException)
				throw (RuntimeException) cause;
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
