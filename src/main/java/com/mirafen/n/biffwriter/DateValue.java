package com.mirafen.n.biffwriter;

/**
 * Marks the pivot cache items that hold a date, so the items showing them format as dates.
 */
public interface DateValue
{
}
