/*
 * Declares a format check, a start step, creation of a payload for a DataFormat (which may throw
 * CellFailure), and completion with that payload.
 */
package com.mirafen.tool;

import com.mirafen.core.CellFailure;

public interface TransferHandler
{
  public boolean canHandle(DataFormat format);

  public void start();

  public FormatProvider createTransfer(DataFormat format) throws CellFailure;

  public void finishTransfer(FormatProvider provider);
}
