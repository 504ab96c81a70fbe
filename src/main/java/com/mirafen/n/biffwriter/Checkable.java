/*
 * Marks a resettable object that reports whether its condition is met.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.Resettable;

interface Checkable extends Resettable
{
    boolean isSatisfied();
}
