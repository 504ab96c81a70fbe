/*
 * Abstract fill base with level and enabled queries. newInstance always throws, so subclasses that
 * are copied must override it.
 */
package com.mirafen.border;

import com.mirafen.core.Composite;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;

public abstract class FillStyle extends Composite
{
	public FillStyle()
	{
	}

	protected FillStyle(FillStyle fillstyle, EvalContext copyinfo)
	{
		super(fillstyle, copyinfo);
	}

	public Copyable newInstance(EvalContext copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	public abstract int getLevel();
	public abstract boolean isEnabled();
}
