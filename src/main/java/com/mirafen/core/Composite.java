/*
 * Provides a copyable composite whose default operations do nothing, except newInstance, which
 * throws UnsupportedOperationException. Cloning calls newInstance to get an empty object of the
 * right type and then calls copy to fill it from this one, so any subclass that is cloned must
 * override newInstance. The inner CompositeView passes its copy operations to the enclosing
 * composite. It unwraps view arguments to their outer objects and wraps new instances back into
 * views.
 */
package com.mirafen.core;

public class Composite  extends BaseComposite implements Copyable
{
	
	public Composite()
	{
	}

	protected Composite(Composite from, EvalContext copyinfo)
	{
		super(from, copyinfo);
	}

	// Class declarations
	protected abstract class CompositeView extends BaseComposite.BaseView implements Copyable
	{

		// Method declarations
		private Composite getOuter()
		{
			return Composite.this;
		}

		public void clear()
		{
			Composite.this.clear();
		}

		public Copyable newInstance(EvalContext copyinfo)
		{
			// Builds the new outer object first and then wraps it, so the caller receives a view.
			return (Copyable)(wrap(Composite.this.newInstance(copyinfo)));
		}

		public void copy(CellSink in, EvalContext copyinfo)
		{
			// The source must itself be a CompositeView, and its enclosing composite is the real
			// source; a null source is passed on as null.
			Composite.this.copy(in != null?((CompositeView)in).getOuter():null, copyinfo);
		}

		public void shrink()
		{
			Composite.this.shrink();
		}
	}



	protected void assertValidImpl()
	{
	}



	public void clear()
	{
	}

	public Copyable newInstance(EvalContext copyinfo)
	{
		throw new UnsupportedOperationException();
	}

	public void copy(CellSink in, EvalContext copyinfo)
	{
	}

	public void shrink()
	{
	}

	protected CellSink _clone(EvalContext copyinfo)
	{
		// The order matters: the empty instance must exist before copy fills it with this object's
		// state.
		final Copyable result = newInstance(copyinfo);

		result.copy(this, copyinfo);
		
		return result;
	}

	public final CellSink clone(EvalContext copyinfo)
	{
		return _clone(copyinfo);
	}
	

	/**
	 * Parameter type lists that match newInstance(EvalContext) and copy(CellSink, EvalContext).
	 */
	static Class copyInfoArgs[] = new Class[]{EvalContext.class};
	static Class copyArgs[] = new Class[]{CellSink.class, EvalContext.class};
	static Class copyInfoOnlyArgs[] = new Class[]{EvalContext.class};
}
