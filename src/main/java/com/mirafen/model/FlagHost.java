package com.mirafen.model;

import com.mirafen.core.Context;

/** The owner of the flag sets of a view's tool states (a display layer). */
public interface FlagHost extends Context
{
}
