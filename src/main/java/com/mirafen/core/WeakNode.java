package com.mirafen.core;

import java.lang.ref.WeakReference;

/**
 * A singly linked chain of weak references; entries whose target has been collected are removed
 * lazily by prune.
 */
public class WeakNode extends WeakReference
{

    public WeakNode next;

    public WeakNode(Object target, WeakNode next)
    {
        super(target);
        this.next = next;
    }

    /** Drop cleared nodes from the chain and return the first live one. */
    public WeakNode prune()
    {
        // The recursion depth grows with chain length.
        if (next != null)
        {
            next = next.prune();
        }
        return get() != null ? this : next;
    }

    public static WeakNode firstLive(WeakNode node)
    {
        return (node != null) ? node.prune() :  null;
    }
}
