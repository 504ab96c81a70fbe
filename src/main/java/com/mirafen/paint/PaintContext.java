package com.mirafen.paint;

/** What the layers of one paint pass of a view share: the zoom and whether it goes to a printer. */
public class PaintContext
{
   private final int zoom;
   private final boolean printing;

   public PaintContext(int zoom, boolean printing)
   {
      if (zoom <= 0) throw new IllegalArgumentException("zoom " + zoom);
      this.zoom = zoom;
      this.printing = printing;
   }

   /** Zoom in percent. */
   public int getZoom() { return zoom; }

   public boolean isPrinting() { return printing; }
}
