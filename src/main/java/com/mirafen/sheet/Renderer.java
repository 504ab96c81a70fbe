/*
 * Declares print rendering, a page index lookup, a count and a page layout.
 */
package com.mirafen.sheet;

import com.mirafen.core2.PrintGraphics;
import com.mirafen.tool.PageLayout;

public interface Renderer {
  int findIndex(PrintGraphics g, int currentTop, int pageHeight);

  void render(PrintGraphics g);

  int getCount();

  PageLayout getPageSetup();
}
