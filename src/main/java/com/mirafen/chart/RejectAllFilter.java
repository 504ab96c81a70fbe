/*
 * RowFilter that answers false for every tool array, including null.
 */
package com.mirafen.chart;

import com.mirafen.tool.Tool;

class RejectAllFilter
	implements RowFilter
{
	@Override
	public boolean matches(Tool[] tools)
	{
		return false;
	}
}
