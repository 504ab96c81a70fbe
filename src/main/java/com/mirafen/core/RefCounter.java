package com.mirafen.core;

/**
 * The sharing state of one shared formula object: under a copy context the object is copied at
 * most once, and the copy is registered in the context so that every holder of the object gets
 * the same copy. The object is reached through RefOps callbacks.
 */
public class RefCounter {

	/**
	 * The callbacks through which a counter reaches its object.
	 */
	public static abstract class RefOps {
		/** owner was bound to item, its copy in the context. */
		public abstract void onLinked(Owner owner, Resettable item, EvalContext info, boolean flag);

		/** Whether owner has a value of its own in the context. */
		public abstract boolean canDispose(Owner owner, EvalContext info);

		/** An object to stand for owner in the context, or null. */
		public abstract Resettable createNew(Owner owner, EvalContext info);

		/** item takes over the state of source. */
		public abstract void onCopy(CellSink source, Resettable item, EvalContext info);

		/** A new copy of owner. */
		public abstract Copyable createShared(Owner owner, EvalContext info);

		/** item was filled from source. */
		public abstract void onCopied(CellSink source, Resettable item, EvalContext info);

		public abstract void onDispose(Owner owner);

		public abstract RefCounter refCounter(Resettable item);
	}

	/**
	 * The key of the copy registered in the last copy context, 0 when none.
	 */
	private long key;

	public RefCounter() {
	}

	private static boolean isCopying(EvalContext info) {
		return info != null && !info.isShared();
	}

	private void register(Resettable owner, Owner copy, EvalContext info) {
		if (isCopying(info) && copy != null && copy != owner && !info.isCurrent(key)) {
			key = info.register(owner, copy);
		}
	}

	/**
	 * Whether owner already has a copy (or a value of its own) in the context.
	 */
	public boolean isExclusiveTo(Resettable owner, EvalContext info, RefOps ops) {
		if (info != null && info.isCurrent(key)) {
			return true;
		}
		return ops.canDispose(owner, info);
	}

	/**
	 * owner's copy in the context: the one registered, else the object the callbacks offer
	 * (registered now), else owner itself.
	 */
	public Owner acquireFor(Resettable owner, EvalContext info, RefOps ops) {
		if (!isCopying(info)) {
			return owner;
		}
		if (info.isCurrent(key)) {
			return info.lookup(key, owner);
		}
		Resettable replacement = ops.createNew(owner, info);
		if (replacement != null) {
			register(owner, replacement, info);
			return replacement;
		}
		return owner;
	}

	/**
	 * Makes item owner's copy in the context.
	 */
	public void linkOwner(Resettable owner, Resettable item, EvalContext info, boolean flag, RefOps ops) {
		register(owner, item, info);
		ops.onLinked(owner, item, info, flag);
	}

	/**
	 * The new instance for owner in the context: the copy already made in it, or a new one.
	 */
	public Copyable newInstanceFor(Resettable owner, EvalContext info, RefOps ops) {
		if (isCopying(info) && info.isCurrent(key)) {
			return (Copyable) info.lookup(key, owner);
		}
		Copyable copy = ops.createShared(owner, info);
		if (copy instanceof Owner) {
			register(owner, (Owner) copy, info);
		}
		return copy;
	}

	/**
	 * Fills item from source; sourceCounter records item as source's copy.
	 */
	public void copyInto(Resettable source, Resettable item, RefCounter sourceCounter, EvalContext info, RefOps ops) {
		sourceCounter.register(source, item, info);
		ops.onCopy(source, item, info);
		ops.onCopied(source, item, info);
	}

	public void release(Resettable owner, RefOps ops) {
		ops.onDispose(owner);
	}
}
