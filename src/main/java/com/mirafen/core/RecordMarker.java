package com.mirafen.core;

// marker interface
public interface RecordMarker
{
}
