/*
 * Contract for numeric accumulators: clear state, take doubles singly, write a Cell result.
 */
package com.mirafen.formula;

abstract class Accumulator2 {
   abstract void reset();

   abstract void accumulate(double number);

   abstract void writeResult(Cell receiver);
}
