/*
 * Reports the DataFormat of a payload such as TextPayload or BinaryPayload.
 */
package com.mirafen.tool;

public interface FormatProvider
{
  public DataFormat getFormat();
}
