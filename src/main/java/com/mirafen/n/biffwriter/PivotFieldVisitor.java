/*
 * Declares an empty interface in the biffwriter package, with no methods.
 */
package com.mirafen.n.biffwriter;

public interface PivotFieldVisitor {}
