/*
 * Carries a context node, an active flag that starts true, and a state that markUsed moves from
 * new (0) to used (1).
 */
package com.mirafen.core;

public class Evaluation
{
	public CellContext getNode()
	{
		return node;
	}
	

	public Evaluation()
	{
	}
	
	
	public Evaluation(CellContext node)
	{
		this();
		this.node = node;
	}

	
	public boolean isNew()
	{
		return (state == 0);
	}
	
	
	public void markUsed()
	{
		state = 1;
	}

	public short state;
	public CellContext node;
	public boolean active = true;
}
