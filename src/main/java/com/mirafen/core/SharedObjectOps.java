package com.mirafen.core;

/**
 * Copy operations that each take a MergeContext.
 */
public interface SharedObjectOps extends Copyable {
	
	public abstract Copyable newCopy(MergeContext context);
	
	public abstract void copyInto(CellSink clone, MergeContext context);
	
	public abstract void assignFrom(CellSink master, MergeContext context);
	
	public abstract CellSink createDetached(MergeContext context);

	public abstract void mergeFrom(CellSink master, MergeContext context);
	
}
