/*
 * Tracks per-flag state in three 64-bit masks (set, dirty and enabled), each indexed by a Flag's
 * mask bit. isEnabled, isDirty and setValidatedFlag first pass the flag through setHorizontal,
 * which lets the subclass reject it. The Mask variants test bits directly. isModified looks only
 * at the set mask, while copy and compare act on all three masks.
 */
package com.mirafen.core;

public abstract class FlagSet extends Composite implements Flagged
{
    protected FlagSet(final FlagSet flagSet, final EvalContext context) {
        super(flagSet, context);
        // Only the owner is copied here; the masks start at zero, and copy() is what carries them
        // over.
        this.owner = (Context)CopyUtil.copy(flagSet.owner, context);
    }
    public void reset() {
        this.enabledMask = 0L;
        this.setMask = 0L;
        this.dirtyMask = 0L;
    }
    protected final Context owner;
    public void setFlagState(final Flag flag, final boolean enabled) {
        this.setFlagEnabled(flag, enabled);
    }
    /**
     * Marks every flag set and enabled but leaves the dirty mask as it is.
     */
    public void enableAll() {
        this.setAllFlags(true);
        this.setAllEnabled(true);
    }
    public boolean anyEnabled() {
        return this.enabledMask != 0L;
    }
    public boolean isEnabled(final Flag flag) {
        try {
            // A FormatException from setHorizontal makes the flag count as not enabled instead of
            // being thrown.
            this.setHorizontal(flag);
            return this.isEnabledMask(flag);
        }
        catch (FormatException e) {
            return false;
        }
    }
    public boolean isEnabledMask(final Flag flag) {
        return (this.enabledMask & flag.getMask()) != 0x0L;
    }
    public boolean isActive(final Flag flag) {
        // True only when the flag passes setHorizontal, is enabled and is dirty.
        return this.isEnabled(flag) && this.isDirty(flag);
    }
    public void setEnabled(final Flag flag, final boolean b) {
        final long mask = flag.getMask();
        if (b) {
            this.enabledMask |= mask;
        }
        else {
            this.enabledMask &= ~mask;
        }
    }
    public void setAllEnabled(final boolean enabled) {
        if (enabled) {
            this.enabledMask = Long.MAX_VALUE;
        }
        else {
            this.enabledMask = 0L;
        }
    }
    public boolean anyDirty() {
        return this.dirtyMask != 0L;
    }
    public boolean isDirty(final Flag flag) {
        try {
            this.setHorizontal(flag);
            return this.isDirtyMask(flag);
        }
        catch (FormatException e) {
            return false;
        }
    }
    public boolean isDirtyMask(final Flag flag) {
        return (this.dirtyMask & flag.getMask()) != 0x0L;
    }
    @Override
    public boolean isModified() {
        return this.setMask != 0L;
    }
    public boolean isSetMask(final Flag flag) {
        return (this.setMask & flag.getMask()) != 0x0L;
    }
    /**
     * Passing false clears only the dirty mask; the set mask keeps its bits.
     */
    public void setAllSet(final boolean set) {
        if (set) {
            final long setMask = Long.MAX_VALUE;
            this.setMask = setMask;
            this.dirtyMask = setMask;
        }
        else {
            this.dirtyMask = 0L;
        }
    }
    /**
     * Unlike setAllSet, true touches only the set mask, while false clears both the set and dirty
     * masks.
     */
    public void setAllFlags(final boolean set) {
        if (set) {
            this.setMask = Long.MAX_VALUE;
        }
        else {
            final long cleared = 0L;
            this.dirtyMask = cleared;
            this.setMask = cleared;
        }
    }
    public void setValidatedFlag(final Flag flag, final boolean value) throws FormatException {
        this.setHorizontal(flag);
        this.applyFlag(flag, value);
    }
    /**
     * Setting marks the flag both set and dirty; clearing drops only the dirty bit, so isSetMask
     * still reports the flag afterwards.
     */
    public void applyFlag(final Flag flag, final boolean b) {
        final long mask = flag.getMask();
        if (b) {
            this.setMask |= mask;
            this.dirtyMask |= mask;
        }
        else {
            this.dirtyMask &= ~mask;
        }
    }
    /**
     * Works on the set mask, not enabledMask: true adds only the set bit, false removes both the
     * set and dirty bits.
     */
    public void setFlagEnabled(final Flag flag, final boolean enabled) {
        final long mask = flag.getMask();
        if (enabled) {
            this.setMask |= mask;
        }
        else {
            final long inverted = ~mask;
            this.setMask &= inverted;
            this.dirtyMask &= inverted;
        }
    }
    /** Back to the state a new part has: no flag set, dirty or enabled. */
    public void setDefaults() {
        this.reset();
    }
    /** Some flag of the part is enabled. */
    public boolean isEnabled() {
        return this.anyEnabled();
    }
    /** Enables or disables every flag of the part. */
    public void setEnabled(final boolean enabled) {
        this.setAllEnabled(enabled);
    }
    public abstract void setHorizontal(final Flag p0) throws FormatException;
    public FlagSet(final Context owner) {
        this.owner = owner;
    }
    @Override
    public void copy(final CellSink cellSink, final EvalContext mergeContext) {
        final FlagSet other = (FlagSet)cellSink;
        this.setMask = other.setMask;
        this.dirtyMask = other.dirtyMask;
        this.enabledMask = other.enabledMask;
        super.copy(cellSink, mergeContext);
    }
    @Override
    public int compare(final CellSink cellSink, final EvalContext mergeContext) {
        final FlagSet other = (FlagSet)cellSink;
        int result;
        // Returns 0 when all three masks match and 1 otherwise, so the result tells equality only,
        // not an order.
        if (this.setMask == other.setMask && this.dirtyMask == other.dirtyMask && this.enabledMask == other.enabledMask) {
            result = 0;
        }
        else {
            result = 1;
        }
        return result;
    }
    private long dirtyMask;
    private long setMask;
    private long enabledMask;
}
