/*
 * Single-method predicate over an array of Tool objects, answering whether they match.
 */
package com.mirafen.chart;

import com.mirafen.tool.Tool;

public abstract interface RowFilter
{
	public abstract boolean matches(Tool[] tools);
}
