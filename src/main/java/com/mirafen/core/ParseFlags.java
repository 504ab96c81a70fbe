/*
 * Holds a parse position plus error and match flags, with methods to reset them, copy them from
 * another instance and compare all three.
 */
package com.mirafen.core;

class ParseFlags
{
  int	position;
  boolean hasError;
  boolean hasMatch;

  public void reset()
  {
    position = 0;
    hasError = false;
    hasMatch = false;
  }

  void copyFrom(ParseFlags parseFlags)
  {
    position = parseFlags.position;
    hasError = parseFlags.hasError;
    hasMatch = parseFlags.hasMatch;
  }

  boolean equalsState(ParseFlags parseFlags)
  {
    return (position == parseFlags.position &&
            hasError == parseFlags.hasError &&
            hasMatch == parseFlags.hasMatch);
  }
}
