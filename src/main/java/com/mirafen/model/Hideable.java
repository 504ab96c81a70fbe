package com.mirafen.model;

/** A drawing object that can be hidden; hidden ones get no paint node. */
public interface Hideable
{
   boolean isHidden();
}
