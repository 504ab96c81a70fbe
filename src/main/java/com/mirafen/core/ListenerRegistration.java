/*
 * Keeps one listener's membership in a Range's change-listener set in step with the current target
 * and the registered flag. setTarget, copy and deactivate each remove the registration from the
 * old target before changing fields and add it again afterwards, so it is not left in a target it
 * no longer points at. When the copy context is shared, copy changes only the fields and does not
 * touch any listener set. After deactivate, setTarget records the target but registers nothing.
 */
package com.mirafen.core;

import java.util.EventListener;

/**
 * While registered, this stays added to the target's getChangeListeners() listeners. registered starts
 * true, so the two-argument constructor registers at once.
 */
public class ListenerRegistration extends Composite implements
		Registration {
	private Range target;

	/**
	 * Whether the listener is registered with the target.
	 */
	private boolean registered = true;

	/**
	 * The listener held by this registration.
	 */
	private final EventListener listener;
	
	public ListenerRegistration(EventListener listener) {
		this.listener = listener;
	}

	public ListenerRegistration(EventListener listener, Range target) {
		this(listener);
		setTarget(target);
	}

	public final Copyable newInstance(EvalContext source) {
		throw new UnsupportedOperationException();
	}

	public void copy(CellSink src, EvalContext source) {
		ListenerRegistration that = (ListenerRegistration) src;

		super.copy(src, source);

		// The source's target is mapped through the copy context, so the copy may point at a
		// copied range instead of the same one.
		Range newTarget = (Range) CopyUtil.resolve(that.target, source);

		// When both target and flag already match, returning here avoids a pointless remove and
		// re-add.
		if ((newTarget == target) && (registered == that.registered))
			return;

		if (registered && !source.isShared())
			unregister();
		
		this.target = newTarget;
		registered = that.registered;

		if (registered && !source.isShared())
			register();
	}

	/**
	 * Only the target is dropped; the registered flag stays as it was, so a later setTarget
	 * registers again.
	 */
	public void clear() {
		setTarget(null);
	}

	public void dispose() {
		deactivate();
	}

	public EventListener getListener() {
		return listener;
	}

	private void register() {
		// The set receives this registration object, not the wrapped listener.
		if (target != null)
			target.getChangeListeners().addListener(this);
	}

	private void unregister() {
		if (target != null)
			target.getChangeListeners().removeListener(this);
	}

	public void deactivate() {
		if (registered)
			unregister();
		// Besides copy, nothing here sets registered back to true.
		registered = false;
	}

	public void setTarget(Range newTarget) {
		// Returning on the same target keeps the listener from being removed and added again.
		if (this.target == newTarget)
			return;
		if (registered)
			unregister();
		this.target = newTarget;
		if (registered)
			register();
	}

	public Range getTarget() {
		return target;
	}

	public boolean hasTarget() {
		return target != null;
	}

}
