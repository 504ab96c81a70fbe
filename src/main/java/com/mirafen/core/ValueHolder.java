/*
 * Subclass of CopyException carrying one Object value, read through getValue.
 */
package com.mirafen.core;

public class ValueHolder  extends CopyException
{
	private Object value;

	public Object getValue()
	{
		return value;
	}
}
