/*
 * Task object whose single long field packs either a registration handed out by an EvalContext or
 * a link state, and which uses it to decide how copies are found or made. A null or shared context
 * turns most operations into no-ops or answers with this object. When a parent ElementList needs
 * an update, lookups go through the list's copy instead. Otherwise a referenced state is looked up
 * in the context, and bindTo stores the registration the context returns.
 */
package com.mirafen.core;

public class SharedObject extends AbstractTask implements
		SharedArrayElement {
	// starts out unset
	private long state = -9223372015379939328L;

	/**
	 * Owning list, set only by markBy and setIndexBy; it stays null for free-standing objects.
	 */
	private ElementList parent;

	public SharedObject() {
	}
	
	protected SharedObject(SharedObject source, EvalContext context) {
		super(source,context);
		
		// Null or shared contexts get only the base copy, with no linking.
		if ((context == null) || context.isShared())
			return;
		
		// A referenced source binds the new object as its copy; an indirect source instead puts
		// the copy at its index in the parent list's copy.
		if (source.isReferenced()) {
			source.bindTo(this,context);
		} else if (source.isIndirect()) {
			((ElementList) source.parent.beginCopy(context)).setAt(source.getIndex(),this);
		}
	}

	// a clear high bit marks a state registered with a context
	private boolean isReferenced() {
		return (state & 0x8000000000000000L) == 0L;
	}

	public Owner resolve(EvalContext context) {
		if ((context == null) || context.isShared())
			return this;
		
		// The parent check comes first, so a list needing an update takes precedence over a
		// context registration.
		if ((parent != null) && parent.needsUpdate(context))
			return (Owner) ((ElementList) parent.beginCopy(context)).findOrCopy(parent,this,context);
		else if (isReferenced())
			return context.lookup(state,this);
		else
			return this;		
	}
	
	public void bindTo(Owner owner, EvalContext context) {
		if ((context == null) || context.isShared())
			return;

		// Registers only when the owner differs from this object and the context does not already
		// treat the state as current; the result overwrites the packed state but leaves parent
		// untouched.
		if ((this != owner) && !context.isCurrent(state))
			state = context.register(this,owner);
	}

	public Owner copyFor(EvalContext context) {
		return resolve(context);
	}

	public void assignFrom(Owner owner, EvalContext context) {
		bindTo(owner, context);
	}

	protected void onBind(Owner owner, EvalContext context) {
		// empty implementation
	}

	public final Copyable newInstance(EvalContext source) {
		// isBinded holds when a context is given and no parent needs updating; setting state to
		// zero first clears the high bit, so the object counts as referenced before bindTo runs.
		boolean isBinded = (source != null)
				&& ((parent == null) || !parent.needsUpdate(source));
		
		if (isBinded && !source.isShared())
			state = 0;
		
		Copyable clone = createInstance(source);

		if ((source != null) && !source.isShared()) {
			if (isBinded) {
				bindTo((Owner) clone, source);
			} else if (isIndirect()) {
				((ElementList) parent.beginCopy(source)).setAt(getIndex(), clone);
			}
		}

		return clone;
	}

	protected Copyable createInstance(EvalContext source) {
		return super.newInstance(source);
	}

	public final void copy(CellSink source, EvalContext context) {
		SharedObject src = (SharedObject) source;
		
		// The source is bound to this object as its copy, and copyState then copies the fields.
		boolean isBinded = (context != null) && !context.isShared() && 
				((src.parent == null) || !src.parent.needsUpdate(context));
		if (isBinded)
			src.bindTo(this,context);
		
		copyState(source,context);
	}
	
	protected void copyState(CellSink source, EvalContext context) {
		super.copy(source,context);
	}

	public final void dispose() {
		// A parented object is disposed only when the parent's filter passes it.
		if ((parent == null) || parent.passesFilter(this))
			disposeSelf();
	}
	
	protected void disposeSelf() {
		super.dispose();
	}

	public boolean hasValue(EvalContext context) {
		// A referenced state asks the context; any other state asks whether the parent needs an
		// update, and is false without a parent.
		if ((context != null) && isReferenced())
			return context.isCurrent(state);
		else
			return (parent != null) && parent.needsUpdate(context);
	}

	/**
	 * getValue and getIndex both return the low 32 bits of state.
	 */
	public int getValue() {
		return (int) state;
	}

	public final boolean isCleared() {
		// isCleared, isMarked and isUnset each compare the whole state with one fixed value;
		// resetMark turns only the marked value into the cleared value.
		return state == -9223372019674906624L;
	}

	public void resetMark() {
		if (state == -9223372023969873920L)
			state = -9223372019674906624L;
	}

	public final boolean isMarked() {
		return state == -9223372023969873920L;
	}

	public void mark() {
		state = -9223372023969873920L;
	}

	public final boolean isUnset() {
		return state == -9223372015379939328L;
	}

	public boolean isIndirect() {
		return (state & ~0xffffffffL) == -2305843004918726656L;
	}

	public int getIndex() {
		return (int) state;
	}

	public void setIndex(int index, EvalContext context) {
		// Only the low 32 bits come from index, and negative indexes keep their bits; the upper
		// half is a fixed pattern.
		state = index & 0xffffffffL | 0xe000000100000000L;
	}

	public void setIndexFrom(int index, CellSink from, EvalContext context) {
		setIndex(index, context);
		// After the index is set, onBind receives the source as owner; it is empty here, and
		// SharedObjectImpl overrides it.
		onBind((Owner) from, context);
	}

	private void assignLink(ElementList parent, long packedState, EvalContext context) {
		this.state = packedState;
		this.parent = parent;
	}

	public final void markBy(ElementList parent, EvalContext context) {
		assignLink(parent, -9223372023969873920L, context);
	}

	public final void setIndexBy(ElementList parent, int index,
			EvalContext context) {
		assignLink(parent, index & 0xffffffffL | 0xe000000100000000L, context);
	}

	public boolean isRetained() {
		return (state & ~0xffffffffL) == -4611685992657584128L;
	}

	public void setFlagValue(int value) {
		state = value & 0xffffffffL | 0xc000000600000000L;
	}

	public final boolean isSpecial() {
		return (state & 0xe000000000000000L) == -2305843009213693952L;
	}

	/**
	 * The checks run in order: referenced states give -3, states passing the mask test give their
	 * low 32 bits, the marked value gives -1, the cleared value gives -2, and anything else gives
	 * -3.
	 */
	public int getSlot() {
		if (isReferenced())
			return -3;
		else if ((state & 0xa000000000000000L) == -6917529027641081856L)
			return (int) state;
		else if (state == -9223372023969873920L)
			return -1;
		else if (state != -9223372019674906624L)
			return -3;
		else
			return -2;
	}

	public void setSlot(int slot) {
		// Non-negative slots, and any slot below -3, go into the low 32 bits under a fixed upper
		// pattern; for example setSlot(-2) stores exactly the value isCleared tests for.
		if (slot >= 0)
			state = slot & 0xffffffffL | 0xe000000000000000L;
		else switch (slot) {
		case -3:
			state = -9223372015379939328L;
			break;
		case -2:
			state = -9223372019674906624L;
			break;
		case -1:
			state = -9223372023969873920L;
			break;
			default:
				state = slot & 0xffffffffL | 0xe000000000000000L;
		}
	}

}
