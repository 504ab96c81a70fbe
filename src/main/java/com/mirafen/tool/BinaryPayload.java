/*
 * Carries a byte array as a Composite payload tagged with the shared BINARY_FORMAT; the array is
 * stored and returned as given.
 */
package com.mirafen.tool;

import com.mirafen.core.Composite;

public class BinaryPayload extends Composite implements FormatProvider
{
  private byte[] data;

  public BinaryPayload()
  {
  }

  @Override
  public DataFormat getFormat()
  {
    return DataFormat.BINARY_FORMAT;
  }

  public byte[] getData()
  {
    return data;
  }

  public void setData(byte[] data)
  {
    this.data = data;
  }

}
