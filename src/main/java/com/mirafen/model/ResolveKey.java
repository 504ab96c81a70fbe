package com.mirafen.model;

/** What an edit context is asked to resolve to its state listener. */
public interface ResolveKey
{
}
