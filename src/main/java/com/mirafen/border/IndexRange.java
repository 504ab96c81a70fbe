package com.mirafen.border;

/**
 * an item that covers a range of indices.
 */

public interface IndexRange
{

  /*
   * Return the start index.
   */

  public int getStartIndex();


  /*
   * Return the end index.
   */

  public int getEndIndex();

}
