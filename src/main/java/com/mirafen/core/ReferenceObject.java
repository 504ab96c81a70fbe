/*
 * Reference whose public copy, write, resolve, test, merge and dispose methods are final and
 * delegate to ReferenceBase helpers, passing them one shared strategy object. That strategy calls
 * back into this class's protected hooks, so subclasses change behavior only by overriding the
 * hooks. isTrivialCopy lets a subclass skip copying altogether: newInstance then returns this
 * object and copy does nothing.
 */
package com.mirafen.core;

public class ReferenceObject extends ReferenceBase implements ReferenceAccess {

	/**
	 * Inner view that forwards each call to its enclosing object and passes the results back
	 * through wrap.
	 */
	public abstract class ReferenceView extends Composite.CompositeView implements
			ReferenceAccess {

		private ReferenceObject getOuter() {
			return ReferenceObject.this;
		}

		public Owner mergeWith(Owner other, EvalContext context) {
			return (ReferenceView)wrap(ReferenceObject.this.mergeWith(other,context));
		}
		
		public Owner getEmptyResult() {
			return null;
		}

		public boolean hasValue(EvalContext context) {
			return ReferenceObject.this.hasValue(context);
		}
		
		public Owner resolve(EvalContext context) {
			return (ReferenceView)wrap(ReferenceObject.this.resolve(context));
		}
		
		
		public void bindTo(Owner source, EvalContext context) {
			// A null source is passed on as null; any other source must be a ReferenceView, or the
			// cast fails.
			ReferenceObject.this.bindTo((source != null) 
					? ((ReferenceView)source).getOuter() : null,context);
		}

		protected ReferenceView() {
			super();
		}

	}

	/**
	 * Stateless adapter shared by every instance; each method casts its argument to
	 * ReferenceObject and calls the matching hook, so subclass overrides take effect.
	 */
	private static ReferenceBase.ReferenceStrategy strategy = new ReferenceBase.ReferenceStrategy() {
		public ReferenceBase cast(Resettable that) {
			return (ReferenceObject) that;
		}

		public void assignWith(Owner owner, Resettable source,
				EvalContext context, boolean write) {
			((ReferenceObject) owner).assignWith(source, context, write);
		}

		public Copyable createCopy(Owner owner, EvalContext context) {
			return ((ReferenceObject) owner).createCopy(context);
		}
		
		// This hook runs on the source object, with the copy passed as its argument.
		public void copyBase(CellSink owner, Resettable source,
				EvalContext context) {
			((ReferenceObject) source).copyBase(owner, context);
		}

		public void disposeBase(Owner owner) {
			((ReferenceObject) owner).disposeBase();
		}

		public void onCopied(CellSink copy, Resettable original,
				EvalContext context) {
			((ReferenceObject) original).onCopied(copy, context);
		}

		public boolean hasContent(Owner owner, EvalContext context) {
			return ((ReferenceObject) owner).hasContent(context);
		}

		public Resettable createEmpty(Owner owner, EvalContext context) {
			return ((ReferenceObject) owner).createEmpty(context);
		}
	};

	public ReferenceObject() {
	}

	protected ReferenceObject(ReferenceObject source, EvalContext context) {
		super(source, context);

		// After the base copy, the source writes itself into the new object with destFirst false;
		// bindTo uses the same path with destFirst true.
		source.writeTo(this, context, false);
	}

	protected void assertValidImpl() {
	}
	
	public final boolean hasValue(EvalContext context) {
		return testWith(this, context, strategy);
	}

	public Owner resolve(EvalContext context) {
		return resolveWith(this, context, strategy);
	}

	protected final void writeTo(Owner write, EvalContext context,
			boolean destFirst) {
		// A non-null target is always written; a null target is still handled unless the copy is
		// trivial.
		if ((write != null) || !isTrivialCopy(context))
			writeWith(this, (Resettable) write, context, destFirst, strategy);
	}

	public final void bindTo(Owner origin, EvalContext context) {
		writeTo(origin, context, true);
	}

	/**
	 * Empty by default; ReferenceObjectImpl overrides it.
	 */
	protected void assignWith(Owner origin, EvalContext context,
			boolean destFirst) {
	}

	protected boolean isTrivialCopy(EvalContext context) {
		return false;
	}

	protected Copyable createCopy(EvalContext source) {
		// Creates the bare instance through the base newInstance, bypassing this class's final
		// override.
		return super.newInstance(source);
	}

	public final Copyable newInstance(EvalContext source) {
		// A trivial copy shares this instance instead of creating a new one.
		return isTrivialCopy(source) ? this : createWith(this, source, strategy);
	};
	
	protected final CellSink _clone(EvalContext source) {
		return super._clone(source);
	};
	
	public final void copy(CellSink source, EvalContext context) {
		ReferenceObject src = (ReferenceObject) source;
		
		// Triviality is judged on the source, matching newInstance, which handed out the source
		// itself in that case.
		if (src.isTrivialCopy(context))
			return;
	
		copyWith(src, this, src, context, strategy);
	}

	public final void dispose() {
		disposeWith(this, strategy);
	}

	protected void onCopied(CellSink clone, EvalContext context) {
	}

	/**
	 * copyBase and disposeBase give subclasses the base copy and dispose, which the final copy and
	 * dispose do not call directly.
	 */
	protected void copyBase(CellSink clone, EvalContext context) {
		super.copy(clone, context);
	}

	protected void disposeBase() {
		super.dispose();
	}

	protected boolean hasContent(EvalContext context) {
		return false;
	}

	protected Resettable createEmpty(EvalContext context) {
		return null;
	}

	public Owner getEmptyResult() {
		return null;
	}

	public final Owner mergeWith(Owner value, EvalContext context) {
		return merge(this, value, context, strategy);
	}
}
