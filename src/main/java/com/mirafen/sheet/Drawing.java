package com.mirafen.sheet;

/** A drawing object that draws its content itself (a chart) rather than through a shape painter. */
public interface Drawing
{
}
