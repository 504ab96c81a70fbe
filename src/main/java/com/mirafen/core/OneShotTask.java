/*
 * Switches once from frozen to sealed: the first complete() sets done and calls reset(), and later
 * calls change nothing.
 */
package com.mirafen.core;

public class OneShotTask extends EvalContext {
   boolean done = false;

   public OneShotTask() {
   }

   public OneShotTask(Object owner) {
      super(owner);
   }

   public void complete() {
      if (!this.done) {
         this.done = true;
         this.reset();
      }

   }

   @Override
   public boolean isFrozen() {
      return !this.done;
   }

   @Override
   public boolean isSealed() {
      return this.done;
   }
}
