/*
 * Moves FormatProvider payloads between the application and the system clipboard, or a private
 * clipboard when the system one cannot be obtained. A FlavorListener flags clipboard changes made
 * by others. Each of the manager's own reads and writes detaches the listener and reattaches it in
 * a finally block, and finishTransfer stamps the time so that events soon after its write are not
 * counted.
 */
package com.mirafen.ui;

import com.mirafen.ChartImageExporter;
import com.mirafen.core.CellFailure;
import com.mirafen.tool.BinaryPayload;
import com.mirafen.tool.TextPayload;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardManager implements com.mirafen.tool.TransferHandler
{
  private Clipboard clipboard;
  private FlavorListener flavorListener;
  private boolean externalChange = false;
  private long lastChangeTime = 0;
  
  public ClipboardManager()
  {
    flavorListener = new FlavorListener() {
      @Override
      public void flavorsChanged(FlavorEvent event)
      {
        long now = System.currentTimeMillis();
        
        // An event counts as external only if more than 3000 ms passed since the previous event or
        // the manager's last write. For example, a write stamped at 10000 followed by an event at
        // 11000 is ignored, and 11000 becomes the new stamp, so a burst of events keeps extending
        // the window.
        if (now - lastChangeTime > 3000)
        {
          externalChange = true;
        }
      
        lastChangeTime = now;
      }
    };
  }
  
  public boolean isExternalChange()
  {
    return externalChange;
  }
  
  @Override
  public boolean canHandle(com.mirafen.tool.DataFormat format)
  {
    // The manager passes itself as the requestor; when the clipboard has no contents, no format
    // can be handled.
    Transferable transfer = getClipboard().getContents(this);

    if (transfer != null)
      return transfer.isDataFlavorSupported(toDataFlavor(format));

    return false;
  }

  @Override
  public void start()
  {
    // Once another program has changed the clipboard, its contents are left in place rather than
    // cleared.
    if (externalChange)
    {
      return;
    }

    // Clear the clipboard contents.
    getClipboard().removeFlavorListener(flavorListener);       
    
    try
    {
      ClipboardContents contents = new ClipboardContents(null, null);
      getClipboard().setContents(contents, contents);
    }
    finally
    {
      clipboard.addFlavorListener(flavorListener);
    }
  }

  @Override
  public com.mirafen.tool.FormatProvider createTransfer(com.mirafen.tool.DataFormat format) throws CellFailure
  {
    getClipboard().removeFlavorListener(flavorListener);       
    
    try
    {
      Transferable transfer = getClipboard().getContents(this);

      if (transfer == null)
      {
        throw new CellFailure();
      }
    
      Object contents;
      DataFlavor flavor;
      
      try
      {
        flavor = toDataFlavor(format);
        contents = transfer.getTransferData(flavor);
      
        // Compared by identity, which works because toDataFlavor returns DataFlavor.stringFlavor
        // itself for text.
        if (flavor == DataFlavor.stringFlavor)
        {
          TextPayload payload = new TextPayload();
          payload.setText(String.valueOf(contents));
          return payload;
        }
      }
      catch (UnsupportedFlavorException e)
      {
        throw new CellFailure();
      }
      catch (IOException e)
      {
        throw new CellFailure();
      }

      // Image contents are encoded to bytes by ChartImageExporter and returned as a BinaryPayload;
      // any other flavor's data must already be a FormatProvider, as ClipboardContents supplies,
      // or the cast fails.
      if (flavor == ScratchHolder.getInstance().getImageFlavor())
      {
        BinaryPayload payload = new BinaryPayload();
        Image image = (Image)contents;
        ChartImageExporter exporter = new ChartImageExporter();
        payload.setData(exporter.encodeImage(image));
        return payload;
      }
      
      return (com.mirafen.tool.FormatProvider)contents;
    }
    finally
    {
      clipboard.addFlavorListener(flavorListener);
    }
  }

  @Override
  public void finishTransfer(com.mirafen.tool.FormatProvider payload)
  {
    long now = System.currentTimeMillis();
  
    getClipboard().removeFlavorListener(flavorListener);       

    try
    {
      com.mirafen.tool.DataFormat tdf = payload.getFormat();
      
      if (tdf == com.mirafen.tool.DataFormat.TEXT_FORMAT)
      {
        TextPayload tp = (TextPayload)payload;
        StringSelection clipboard_contents =
          new StringSelection((tp.getText()));
        getClipboard().setContents(clipboard_contents, clipboard_contents);
      }
      else if (tdf == com.mirafen.tool.DataFormat.BINARY_FORMAT)
      {
        // binary payloads are not placed on the clipboard
      }
      else
      {
        ClipboardContents contents =
          new ClipboardContents(payload, toDataFlavor(tdf));
        getClipboard().setContents(contents, contents);
      }
    }
    finally
    {
      // The listener is reattached even if setContents throws. The flag and stamp are reset, using
      // the time read before the write, so this write is not later taken for an outside change.
      clipboard.addFlavorListener(flavorListener);
      externalChange = false;
      lastChangeTime = now;
    }
  }

  private static DataFlavor toDataFlavor(com.mirafen.tool.DataFormat format)
  {
    if (format == com.mirafen.tool.DataFormat.TEXT_FORMAT)
    {
      return DataFlavor.stringFlavor;
    }
    else if (format == com.mirafen.tool.DataFormat.BINARY_FORMAT)
    {
      return ScratchHolder.getInstance().getImageFlavor();
    }
  
    // Any other format gets a new DataFlavor built from the format's type as MIME type and its
    // name as human-readable name.
    return new DataFlavor(format.getType(), format.getName());
  }

  public Clipboard getClipboard()
  {
    if (clipboard == null)
    {
      // The system clipboard can be unavailable, for example in a headless environment, so any
      // failure falls back to a private clipboard.
      try
      {
        clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      }
      catch (Throwable e)
      {
      }
      
      if (clipboard == null)
      {
        clipboard = new Clipboard("com." + ("jxcel"));
      }
      
      clipboard.addFlavorListener(flavorListener);
    }
    return clipboard;
  }
  
  public void setClipboard(Clipboard clip)
  {
    // The flavor listener is not attached to the new clipboard here; the next remove-and-add pair
    // in start, createTransfer or finishTransfer attaches it.
    clipboard = clip;
  }
  
}
