package com.mirafen.core;

/**
 * Null-safe copies of members under a copy context. Values are cloned into the copy; owners
 * (objects other members refer to) are replaced by their counterpart in the copy, so that members
 * referring to the same owner keep referring to one object.
 */
public class CopyUtil {

    /** Only for helpers that inherit the statics (border.CellInfo). */
    protected CopyUtil() {
    }

    /**
     * A clone of the value under the context; an array is copied element by element (text runs are
     * kept as one); null stays null.
     */
    public static Object copyValue(Object value, EvalContext context) {
        if (value instanceof Object[]) {
            Object[] copy = ((Object[]) value).clone();
            for (int i = 0; i < copy.length; i++)
                copy[i] = copyValue(copy[i], context);
            return copy;
        }
        return value != null ? ((CellSink) value).clone(context) : null;
    }

    public static Object copy(Object value, EvalContext context) {
        return copyValue(value, context);
    }

    public static Object copyObject(Object value, EvalContext context) {
        return copyValue(value, context);
    }

    public static Object copyOrNull(Object value, EvalContext context) {
        return copyValue(value, context);
    }

    /**
     * The counterpart of an owner in the copy made under the context; null stays null.
     */
    public static Owner copyOf(Object owner, EvalContext context) {
        return owner != null ? ((Owner) owner).copyFor(context) : null;
    }

    public static Owner copyRef(Object owner, EvalContext context) {
        return copyOf(owner, context);
    }

    public static Owner resolve(Object owner, EvalContext context) {
        return copyOf(owner, context);
    }

    /**
     * The copy a shared (frozen or sealed) context hands out: an owner's counterpart, or the value
     * itself, which the copies then share.
     */
    public static Object sharedCopy(Object value, EvalContext context) {
        if (value instanceof Owner) {
            return ((Owner) value).copyFor(context);
        }
        return value;
    }

    /**
     * Makes target take over source's state under the context; nothing happens without a target.
     */
    public static void assign(Owner target, Owner source, EvalContext context) {
        if (target != null) {
            target.assignFrom(source, context);
        }
    }

    /**
     * Disposes of a member that was replaced, unless the context is shared, in which case other
     * copies may still hold it.
     */
    public static void release(Object dropped, EvalContext context) {
        if (dropped != null && (context == null || !context.isShared())) {
            ((CellSink) dropped).dispose();
        }
    }
}
