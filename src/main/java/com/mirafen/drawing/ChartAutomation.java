package com.mirafen.drawing;

/** The model of a chart object taken as a whole, as one chart copies another from it. */
public interface ChartAutomation
{
}
