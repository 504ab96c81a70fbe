/*
 * Base for objects that can be shared between evaluation contexts, with instancing, copying,
 * linking and disposal all routed through a per-object RefCounter. The static refOps adapter lets
 * the counter call back into the protected hooks, which subclasses override, while the final
 * public methods only forward to the counter. canShare decides whether newInstance returns this
 * same object or one made through the counter, and whether copy does any work. The Owner methods
 * hasValue, copyFor and assignFrom map onto isExclusive, shareWith and bindTo.
 */
package com.mirafen.formula;

import com.mirafen.core.Copyable;
import com.mirafen.core.Owner;
import com.mirafen.core.RefCounter;
import com.mirafen.core.Resettable;
import com.mirafen.core.CellSink;

public class SharedObject extends Base implements Resettable {

  private final RefCounter refCounter = new RefCounter();
    // Maintains reference-counted sharing state for this object.

	private static RefCounter.RefOps refOps = new RefCounter.RefOps() {
		public void onLinked(Owner owner, Resettable item, com.mirafen.core.EvalContext info, boolean flag) {
			((SharedObject)owner).onLinked(item, info, flag);
		}
		public boolean canDispose(Owner owner, com.mirafen.core.EvalContext info) {
			return ((SharedObject)owner).canDispose(info);
		}
		public Resettable createNew(Owner owner, com.mirafen.core.EvalContext info) {
			return ((SharedObject)owner).createNew(info);
		}
		public void onCopy(CellSink source, Resettable item, com.mirafen.core.EvalContext info) {
			((SharedObject)item).onCopy(source, info);
		}
		public Copyable createShared(Owner owner, com.mirafen.core.EvalContext info) {
			return ((SharedObject)owner).createShared(info);
		}
		public void onCopied(CellSink source, Resettable item, com.mirafen.core.EvalContext info) {
			((SharedObject)item).onCopied(source, info);
		}
		public void onDispose(Owner owner) {
			((SharedObject)owner).onDispose();
		}
		public RefCounter refCounter(Resettable item) {
			return ((SharedObject)item).refCounter;
		}
	};

	protected void assertValidImpl() {}

	public final boolean isExclusive(com.mirafen.core.EvalContext info) {
		return refCounter.isExclusiveTo(this, info, refOps);
	}

	public Owner shareWith(com.mirafen.core.EvalContext info) {
		return refCounter.acquireFor(this, info, refOps);
	}

	protected final void linkTo(Owner owner, com.mirafen.core.EvalContext info, boolean flag) {
		refCounter.linkOwner(this, (Resettable)owner, info, flag, refOps);
	}

	public final void bindTo(Owner owner, com.mirafen.core.EvalContext info) {
		// Binding always links with the flag set to true.
		linkTo(owner, info, true);
	}

	// Owner, as the counter's operations: the copy in a context, binding, and whether it has one.
	public boolean hasValue(com.mirafen.core.EvalContext info) {
		return isExclusive(info);
	}

	public Owner copyFor(com.mirafen.core.EvalContext info) {
		return shareWith(info);
	}

	public void assignFrom(Owner owner, com.mirafen.core.EvalContext info) {
		bindTo(owner, info);
	}

	protected void onLinked(Owner owner, com.mirafen.core.EvalContext info, boolean flag) {
	}

	protected boolean canShare(com.mirafen.core.EvalContext info) {
		return false;
	}

	protected Copyable createShared(com.mirafen.core.EvalContext info) {
		return super.newInstance(info);
	}

	public final Copyable newInstance(com.mirafen.core.EvalContext info) {
		// When canShare holds, the object itself is returned and nothing is copied; since canShare
		// is false by default, the counter builds the instance unless a subclass overrides it.
		return canShare(info) ? this : refCounter.newInstanceFor(this, info, refOps);
	}

	protected final CellSink _clone(com.mirafen.core.EvalContext info) {
		return super._clone(info);
	}

	public final void copy(CellSink source, com.mirafen.core.EvalContext info) {
		SharedObject src = (SharedObject)source;
		// Copying is skipped when the source says it can be shared in this context.
		if ( !src.canShare(info)) refCounter.copyInto(src, this, src.refCounter, info, refOps);
	}

	public final void dispose() {
		refCounter.release(this, refOps);
	}

	protected void onCopied(CellSink source, com.mirafen.core.EvalContext info) {
	}

	/**
	 * The counter's copy and dispose hooks fall back on Base's own copy and dispose unless a
	 * subclass overrides them.
	 */
	protected void onCopy(CellSink source, com.mirafen.core.EvalContext info) {
		super.copy(source, info);
	}

	protected void onDispose() {
		super.dispose();
	}

	/**
	 * By default the counter is never told it may dispose, and createNew supplies no object.
	 */
	protected boolean canDispose(com.mirafen.core.EvalContext info) {
		return false;
	}

	protected Resettable createNew(com.mirafen.core.EvalContext info) {
		return null;
	}
}
