package com.mirafen.model;

/** A recalculation task as the recalculation driver runs it, step by step. */
public interface Recalculable
{
   void begin();

   /** The name shown while the task runs. */
   String label();

   void recalculate();

   void prepareNext();

   void commitNext();

   void discardNext();

   void execute();

   void handleEvent(boolean release, boolean first, boolean last, short code) throws InterruptedException;
}
