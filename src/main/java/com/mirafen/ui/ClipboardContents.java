/*
 * Wraps one FormatProvider as a clipboard Transferable offered under a single DataFlavor. When
 * either is null the instance is empty and offers no flavor, which lets ClipboardManager clear the
 * clipboard by placing one.
 */
package com.mirafen.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

public class ClipboardContents implements ClipboardOwner, Transferable
{
  private com.mirafen.tool.FormatProvider contents;
  private DataFlavor flavor;

  ClipboardContents(com.mirafen.tool.FormatProvider contents, DataFlavor flavor)
  {
    this.contents = contents;
    this.flavor = flavor;
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws
    java.io.IOException,
    UnsupportedFlavorException
  {
    // Only the exact flavor given at construction is served; any other flavor, or an empty
    // instance, throws.
    if (isEmpty() || !flavor.equals(this.flavor))
      {
      throw new UnsupportedFlavorException(flavor);
    }
    return contents;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors()
  {
    if (isEmpty())
    {
      return new DataFlavor[0];
    }
    return new DataFlavor[] { this.flavor };
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor)
  {
    return !isEmpty() && flavor.equals(this.flavor);
  }

  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents)
  {
    // This class doesn't do anything on release
  }

  /**
   * Empty when either field is null, as for new ClipboardContents(null, null).
   */
  private boolean isEmpty()
  {
    return flavor == null || contents == null;
  }
}
