package com.mirafen.core;

public class TrackedComposite extends Composite {
    /**
     * Holds a context id or a value returned by register, tested with isCurrent. It starts at 0.
     */
    private long stamp = 0L;

    private Resettable node = null;

    public static Class[] contextArgs = {EvalContext.class};
    public static Class[] valueContextArgs = {CellSink.class, EvalContext.class};
    public static Class[] contextOnlyArgs = {EvalContext.class};

    protected TrackedComposite(TrackedComposite v, EvalContext ctx) {
        super(v, ctx);
    }

    public TrackedComposite() {
    }

    public final Resettable currentNode(EvalContext ctx) { return node;}

    public final boolean isReady(Resettable model, EvalContext ctx, TrackedStrategy strategy) {
        // shouldResolve is asked only when the stamp is not current.
        return ctx.isCurrent(stamp) || strategy.shouldResolve(model, ctx);
    }

    protected final Resettable getNode() { return node;}

    // Resolves the node for ctx when needed, then returns the one registered for model.
    public final Owner lookupNode(Resettable model, EvalContext ctx, TrackedStrategy strategy) {
        // Resolves only for a stale stamp. A null result leaves the registration as it was, and
        // the lookup still runs.
        if (!ctx.isCurrent(stamp) && strategy.shouldResolve(model, ctx)) {
            Resettable n = strategy.resolveNode(model, ctx);
            if (n != null) {
                setNodeAndNotify(model, n, ctx, false, strategy);
            }
        }
        return ctx.lookup(stamp, model);
    }

    // Returns model when the context is shared, the registered node when current,
    // otherwise a newly resolved node.
    public final Owner resolveChild(Resettable model, Owner other, EvalContext ctx, TrackedStrategy strategy) {

        // Shared contexts get the model itself, with no tracking.
        if (ctx.isShared()) {
            return model;
        }

        Resettable n;
        if (ctx.isCurrent(stamp)) {
            return ctx.lookup(stamp, model);
        } else {
            n = strategy.resolveNode(model, ctx);
            if (n != null) {
                setNodeAndNotify(model, n, ctx, false, strategy);
            }
            // May be null when the strategy resolves nothing. In that case nothing is registered.
            return n;
        }
    }

    public final void setNodeAndNotify(Resettable model, Resettable n, EvalContext ctx, boolean notify, TrackedStrategy strategy) {
        // In a shared context, onChanged fires at most once per context id. Otherwise it fires
        // only when n differs from model and the stamp is stale.
        if (ctx.isShared()) {
            if (stamp != ctx.getId()) {
                stamp = ctx.getId();
                strategy.onChanged(model, n, ctx, notify);
            }
        } else {
            if (model != n && !ctx.isCurrent(stamp)) {
                stamp = ctx.register(model, n);
                strategy.onChanged(model, n, ctx, notify);
            }
        }
    }

    public final Resettable resolveOwnNode(Resettable model, EvalContext ctx, TrackedStrategy strategy) {
        Resettable n;
        // A sealed context keeps the existing node (possibly null) and only updates the stamp.
        if (ctx != null && ctx.isSealed()) {
            stamp = ctx.getId();
            n = node;
        } else {
            n = (Resettable) strategy.copyOf(model, ctx);
            if (ctx != null) {
                if (ctx.isFrozen()) {
                    // The copy's tracker keeps a link to model.
                    stamp = ctx.getId();
                    // A frozen context registers nothing.
                    strategy.newTracked(n).node = model;
                } else {
                    if (!ctx.isCurrent(stamp)) {
                        stamp = ctx.register(model, n);
                    }
                }
            }
        }
        // The models node has changed, so notify.
        strategy.onChanged(model, n, ctx, false);
        return n;
    }

    //
    //  Registers n for model in ctx unless c is already current, notifying
    //  the strategy, then always calls afterCopy.
    //
    public final void propagate(Resettable model, Resettable n, TrackedComposite c, EvalContext ctx, TrackedStrategy strategy) {
        // Create the link.
        if (ctx != null) {
            if (ctx.isShared()) {
                // The stamp updated here belongs to c, not to this object.
                if (c.stamp != ctx.getId()) {
                    c.stamp = ctx.getId();
                    strategy.onChanged(model, n, ctx, false);
                    strategy.afterLink(model, n, ctx);
                }
            } else {
                if (!ctx.isCurrent(c.stamp)) {
                    c.stamp = ctx.register(model, n);
                    strategy.onChanged(model, n, ctx, false);
                    strategy.afterLink(model, n, ctx);
                }
            }
        }
        // Runs even when ctx is null or the link already existed.
        strategy.afterCopy(model, n, ctx);
    }

    public final void checkEmpty(Owner model, TrackedStrategy strategy) {
        if (node == null) {
            strategy.onNoNode(model);
        }
    }

    public Copyable newInstance(EvalContext copyinfo) {
        // This class cannot create copies itself.
        throw new UnsupportedOperationException();
    }

    public void copy(CellSink other, EvalContext copyinfo) {
        super.copy(other, copyinfo);
    }

    public abstract static class TrackedStrategy {

        /**
         * Returns the tracker of the given node.
         */
        public abstract TrackedComposite newTracked(Resettable model);

        /**
         * Called when a nodes view may (but not necessarily) change.
         */
        public abstract void onChanged(Owner model, Resettable n, EvalContext ctx, boolean notify);

        public abstract Copyable copyOf(Owner model, EvalContext ctx);

        /**
         * Called after n has been registered for model in ctx.
         */
        public abstract void afterLink(CellSink model, Resettable n, EvalContext ctx);

        public abstract void afterCopy(CellSink model, Resettable n, EvalContext ctx);

        /**
         * Called when a node is required but is not available.
         */
        public abstract void onNoNode(Owner model);

        public abstract boolean shouldResolve(Owner owner, EvalContext ctx);

        public abstract Resettable resolveNode(Owner owner, EvalContext ctx);
    }
}
