/*
 * Holds a ReferenceAccess target that the subclass's createTarget builds only when
 * getOrCreateTarget first needs it, and keeps that target consistent through the copy protocol.
 * newCopy, createCopy, createDetached and mergeInto all throw. assignFrom and copyBase rebuild the
 * target, merging it into the owner when there is one, and release a replaced target through
 * CopyUtil. owner() returns null here, so hasOwner is false unless a subclass overrides it.
 */
package com.mirafen.core;

/**
 * Reference with a lazily created target
 */
public abstract class LazyReference extends ReferenceObject implements CellSlice
{
	private ReferenceAccess target;

	public final ReferenceAccess getOrCreateTarget()
	{
		if( target == null )
		{
			target = createTarget();
		}
		return target;
	}

	public final boolean hasTarget()
	{
		return target != null;
	}

	public final ReferenceAccess getTarget()
	{
		return target;
	}


	protected abstract ReferenceAccess createTarget();

	@Override
	public void clear()
	{
		target = null;
		super.clear();
	}

	public void disposeAndClear()
	{
		dispose();
		clear();
	}

	@Override
	protected void disposeBase()
	{
		// The target is disposed only when nothing owns this reference or when the owner is the
		// target's empty result.
		if( target != null && ( !hasOwner() || owner() == target.getEmptyResult() ) )
		{
			target.dispose();
		}
	}

	/* copying is only supported through assignFrom and copyBase */
	@Override
	public final Copyable newCopy( EvalContext copyinfo )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected Copyable createCopy( EvalContext copyinfo )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public CellSink createDetached( EvalContext copyinfo )
	{
		throw new UnsupportedOperationException();
	}

	@Override
	protected void assignWith( Owner _other, EvalContext copyinfo, boolean direct )
	{
		LazyReference aoOther = (LazyReference)_other;

		if( direct )
		{
			if( target != null )
			{
				// When owned and holding a value, the other reference takes the resolved target;
				// otherwise this target is overwritten from the other's target, which is created
				// if needed.
				if( hasOwner() && target.hasValue( copyinfo ) )
				{
					aoOther.target = (ReferenceAccess)target.resolve( copyinfo );
				}
				else
				{
					target.assignFrom( aoOther.getOrCreateTarget(), copyinfo );
				}
			}
		}

		super.assignWith( _other, copyinfo, direct );
	}

	@Override
	protected void onCopied( CellSink _other, EvalContext c )
	{
		LazyReference aoOther = (LazyReference)_other;

		// copy link
		if( aoOther.target != null && !hasOwner() )
		{
			aoOther.target.assignFrom( getOrCreateTarget(), c );
		}

		super.onCopied( _other, c );
	}

	@Override
	public void assignFrom( CellSink source, EvalContext c )
	{
		LazyReference aoSource = (LazyReference)source;
		ReferenceAccess old = target;

		// Base state is written first; the target is then cleared, merged into the owner, or
		// replaced by a new instance of the source's target.
		aoSource.writeTo( this, c, false );

		if( aoSource.target == null )
		{
			target = null;
		}
		else if( hasOwner() )
		{
			target = (ReferenceAccess)aoSource.target.mergeWith( owner(), c );
		}
		else
		{
			target = (ReferenceAccess)aoSource.target.newInstance( c );
		}

		// release the replaced target
		if( old != target )
		{
			CopyUtil.release( (CellSink)old, c );
		}
	}

	@Override
	protected void copyBase( CellSink source, EvalContext c )
	{
		LazyReference aoSource = (LazyReference)source;
		ReferenceAccess old = target;

		if( aoSource.target == null )
		{
			target = null;
		}
		else if( hasOwner() )
		{
			target = (ReferenceAccess)aoSource.target.mergeWith( owner(), c );
		}
		else
		{
			// Without an owner the existing target is filled in place, so old still equals target
			// and nothing is released.
			getOrCreateTarget().copy( aoSource.getOrCreateTarget(), c );
		}

		super.copyBase( source, c );
		if( old != target )
		{
			CopyUtil.release( (CellSink)old, c );
		}
	}

	@Override
	public void mergeInto( CellSink source, EvalContext c )
	{
		throw new UnsupportedOperationException();
	}

	protected final boolean hasOwner()
	{
		return owner() != null;
	}

	protected Owner owner()
	{
		return null;
	}

	@Override
	public void mergeFrom( CellSink source, EvalContext c )
	{
		LazyReference aoSource = (LazyReference)source;

		aoSource.writeTo( this, c, false );

		// Shares the source's target object; the previous target is neither copied nor released.
		target = aoSource.target;
	}

	public void setTarget( ReferenceAccess target )
	{
		// Replaces the target without disposing or releasing the old one.
		this.target = target;
	}

}
