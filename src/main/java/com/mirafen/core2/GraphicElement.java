package com.mirafen.core2;

/** An element of a chart drawing that is painted, selected and hit as one piece. */
public interface GraphicElement
{
}
