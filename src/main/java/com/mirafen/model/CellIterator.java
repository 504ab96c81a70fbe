package com.mirafen.model;

import com.mirafen.sheet.RefHolder;

/** Walks the reference holders of a sheet engine: start, then current and advance. */
public interface CellIterator
{
   /** Moves to the first holder; false when there is none. */
   boolean start(boolean includeEmpty);

   RefHolder current();

   /** Moves to the next holder; false after the last. */
   boolean advance();
}
