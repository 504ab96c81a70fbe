package com.mirafen.core2;

import com.mirafen.border.Rect;
import com.mirafen.border.RichText;
import com.mirafen.sheet.TextObject;

/**
 * Draws the text of a note inside a box: line by line (at its line breaks), in the font of its
 * first run, as far as the box is high.
 */
public class NoteRenderer
{
   public void drawText(PrintGraphics g, TextObject note, Rect box)
   {
      RichText text = note.getTextStyle();
      if (text.getRuns().getRunCount() > 0) g.setTextStyle(text.getRuns().getFont(0));
      int lineHeight = Math.max(1, g.getFontHeight());
      int y = box.top + lineHeight;
      for (String line : note.getText().split("\r\n|\r|\n"))
      {
         if (y > box.bottom) break;
         g.drawString(line, box.left, y);
         y += lineHeight;
      }
   }
}
