/*
 * Two short codes: locked means lockLevel 2, and visible means visibility 0. Both start at 0, so
 * new instances are visible and unlocked.
 */
package com.mirafen.chart;

import com.mirafen.core.Evaluation;

public class ToggleState
	extends Evaluation
{
	private short lockLevel;
	private short visibility;

	public boolean isLocked()
	{
		return this.lockLevel == 2;
	}

	public void lock()
	{
		this.lockLevel = 2;
	}

	public boolean isVisible()
	{
		return this.visibility == 0;
	}

	public void show()
	{
		this.visibility = 0;
	}
}
