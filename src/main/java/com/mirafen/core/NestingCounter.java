package com.mirafen.core;

/**
 * Precise nesting helper
 */
public class NestingCounter
{
	private int depth = 0;


	public void enter()
	{
		++depth;
	}

	/**
	 * Each call must pair with an earlier enter(). With assertions off, an extra exit drives depth
	 * negative.
	 */
	public void exit()
	{
		assert depth > 0;
		--depth;
	}

	/**
	 * Returns true, if nested
	 */
	public boolean isActive()
	{
		return ( depth > 0 );
	}
}
