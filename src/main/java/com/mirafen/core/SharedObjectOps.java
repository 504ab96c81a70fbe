/*
 * Copy contract with separate operations for creating, copying into, assigning, detaching and
 * merging under an evaluation context.
 */
package com.mirafen.core;

public interface SharedObjectOps extends Copyable {
	
	public abstract Copyable newCopy(EvalContext context);
	
	public abstract void copyInto(CellSink clone, EvalContext context);
	
	public abstract void assignFrom(CellSink master, EvalContext context);
	
	public abstract CellSink createDetached(EvalContext context);

	public abstract void mergeFrom(CellSink master, EvalContext context);
	
}
