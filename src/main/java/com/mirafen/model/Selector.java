package com.mirafen.model;

import com.mirafen.core2.CellModel;

/** The selection a paint tree is built for: which objects it holds and how many. */
public interface Selector
{
   boolean matches(CellModel shape);

   int size();
}
