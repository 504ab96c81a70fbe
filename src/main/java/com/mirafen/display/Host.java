package com.mirafen.display;

import com.mirafen.border.CellFormatting;
import com.mirafen.core.CellContext;

/** What a display layer runs on: the document context and the format shown for the selection. */
public interface Host
{
   CellContext getContext();

   CellFormatting getCellFormat();

   /** The objects of the layer changed: the view repaints. */
   void repaint();
}
