/*
 * Abstract Composite whose state reset calls resetMark and whose copy constructor hands the source
 * and copy context to Composite.
 */
package com.mirafen.core;

public abstract class AbstractTask extends Composite implements Element2
{
    public AbstractTask( )
    {
    }

    @Override
    public void resetState()
    {
        resetMark( );
    }
    
    protected AbstractTask( AbstractTask source, EvalContext copyinfo )
    {
        super( source, copyinfo );
    }
}
