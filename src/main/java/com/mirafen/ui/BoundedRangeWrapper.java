package com.mirafen.ui;

import javax.swing.BoundedRangeModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * Adapts a com.mirafen.ui2.RangeModel to Swing's BoundedRangeModel. Every getter and setter
 * forwards to the target, so any range rules are the target's own. Listeners added here are
 * notified only when stateChanged is called.
 */
public class BoundedRangeWrapper implements com.mirafen.ui2.ChangeListener2, BoundedRangeModel
{
    private final transient com.mirafen.ui2.RangeModel target;

    /**
                     * Only one <code>ChangeEvent</code> is needed per model instance 
                     * since the
                     * event's only (read-only) state is the source property
                     */
    protected transient ChangeEvent changeEvent = null;

    /**
                * The listenerList for this model
                */
    protected EventListenerList listenerList = new EventListenerList();

    public BoundedRangeWrapper(com.mirafen.ui2.RangeModel target)
    {
        this.target = target;
    }
    
    @Override
    public int getValue()
    {
        return this.target.getValue();
    }

    @Override
    public int getExtent()
    {        
        return this.target.getExtent();
    }

    @Override
    public int getMinimum()
    {        
        return this.target.getMinimum();
    }

    @Override
    public int getMaximum()
    {        
        return this.target.getMaximum();
    }

    @Override
    public void setValue(int value)
    {
        this.target.setValue(value);
    }

    @Override
    public void setExtent(int extent)
    {
        this.target.setExtent(extent);
    }

    @Override
    public void setMinimum(int newMinimum)
    {
        this.target.setMinimum(newMinimum);
    }

    @Override
    public void setMaximum(int newMaximum)
    {
        this.target.setMaximum(newMaximum);
    }

    @Override
    public void setValueIsAdjusting(boolean b)
    {
        this.target.setAdjusting(b);
    }

    @Override
    public boolean getValueIsAdjusting()
    {
        return this.target.isAdjusting();
    }

    @Override
    public void setRangeProperties(int value, int extent, int min, int max, boolean adjusting)
    {
        // Passes all five properties to the target in one call instead of going through the
        // individual setters.
        this.target.setValues(value, extent, min, max, adjusting);
    }

    /**
    * Adds a <code>ChangeListener</code>.
    *
    * @param l the ChangeListener to add
    * @see #removeChangeListener
    * @see BoundedRangeModel#addChangeListener
    */
    @Override
    public void addChangeListener(ChangeListener l)
    {
        this.listenerList.add(ChangeListener.class, l);
    }

    /**
    * Removes a ChangeListener.
    *
    * @param l the <code>ChangeListener</code> to remove
    * @see #addChangeListener
    * @see BoundedRangeModel#removeChangeListener
    */
    @Override
    public void removeChangeListener(ChangeListener l)
    {
        this.listenerList.remove(ChangeListener.class, l);
    }

    /**
    * Runs each <code>ChangeListener</code>'s <code>stateChanged</code> method.
    *
    * @see EventListenerList
    */
    @Override
    public void stateChanged()
    {
        Object[] listeners = this.listenerList.getListenerList();
        // The array holds class and listener pairs, hence the step of 2. Walking it from the end
        // notifies the most recently added listeners first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
            {
                // Created on the first notification and reused for every later one.
                if (this.changeEvent == null)
                {
                    this.changeEvent = new ChangeEvent(this);
                }
                ((ChangeListener)listeners[i + 1]).stateChanged(this.changeEvent);
            }
        }
     }

}
