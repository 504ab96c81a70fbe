/*
 * Event object carrying a source and a label string.
 */
package com.mirafen;

import java.util.EventObject;

public class FilterEvent extends EventObject
{

	private String label;

	public FilterEvent(Object source, String label, int type)
	{

		super(source);
		this.label = label;
	}
}
