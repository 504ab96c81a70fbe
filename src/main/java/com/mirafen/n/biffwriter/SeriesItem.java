package com.mirafen.n.biffwriter;

/**
 * A value of a date series (a source date, or the group item a date falls in); group items are
 * reset when the series reuses them.
 */
public interface SeriesItem
{
    void reset();
}
