/*
 * Keeps, per CellContext, a most-recently-used list of up to 16 font entries, each holding a Font
 * and its metrics for a name, size and style. forContext returns the context's instance, made
 * through the slot factory.
 */
package com.mirafen.ui;

import com.mirafen.core.CellContext;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.geom.Point2D;
import java.util.HashMap;

public class FontCache implements Runnable
{
    /**
     * Most recently used first; only the first size slots are filled.
     */
    FontEntry[]             fonts           = new FontEntry[16];
    private int            lastIndex       = -1;
    private int            size           = 0;

    Point2D.Double                    scratchPoint    = new Point2D.Double();

    private static com.mirafen.core.ContextSlot factory = 
      new com.mirafen.core.ContextSlot()
      {
        @Override
        protected Object create(CellContext context)
        {
          return new FontCache();
        }
      };
    
    private FontCache()
    {      
    }

    static FontCache forContext(CellContext context)
    {
      return (FontCache)factory.valueFor(context);
    }
    
    public FontEntry getFontEntry(String fontName, int fontSize, boolean bBold, boolean bItalic)
    {
        FontEntry fe;

        // Search the cache for a matching style and move that entry to
        // the front; if none is found, put a new or reused entry at the front.

        for (int i = 0 ; i < size; i++)
        {
          fe = fonts[i];

          if (fontSize == fe.size && 
              bBold == fe.bold && 
              bItalic == fe.italic &&
              fontName.equals(fe.fontName))
          {
            // A hit shifts the entries before it back one slot and moves it to the front.
            while (i-- > 0) 
              fonts[i+1] = fonts[i];    
            fonts[0] = fe;            
            return fe;
          }
        }

        // pick free entry, or reuse the last one when the cache is full
        if (size < fonts.length)
        {
          fe = new FontEntry();
          size++;
        }
        else
        {
          // When the cache is full, the least recently used entry object is reused, so a FontEntry
          // a caller got earlier can be rewritten in place with another font.
          fe = fonts[size-1];
        }

        // Shifts filled slots back one: growing from 2 to 3 entries copies slot 1 to 2 and slot 0
        // to 1 before the new entry takes slot 0.
        for (int i = size-1; i > 0 ; i--)
        {
          fonts[i] = fonts[i-1];
        }
        fonts[0] = fe;

        fe.fontName = fontName;
        fe.size = fontSize;
        fe.bold = bBold;
        fe.italic = bItalic;

        int iStyle = Font.PLAIN;
        if (bBold) iStyle |= java.awt.Font.BOLD;
        if (bItalic) iStyle |= java.awt.Font.ITALIC;
              
        Font f = new Font( fontName, iStyle, fontSize);
        fe.font = f;

        fe.metrics = Toolkit.getDefaultToolkit().getFontMetrics(fe.font);
        return fe;
    }

    @Override
    public void run()
    {
    }

    private HashMap cacheMap = new HashMap();
}
