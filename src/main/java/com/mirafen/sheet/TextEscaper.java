package com.mirafen.sheet;

/**
 * Escapes the text of DrawingML runs: the XML markup characters as XmlEscaper does, and the
 * control characters XML cannot hold (other than tab, line feed and carriage return) as the
 * OOXML escape _xHHHH_. A literal "_x" that would read as such an escape gets its underscore
 * escaped (_x005F_).
 */
public final class TextEscaper
{
   private TextEscaper()
   {
   }

   /** Returns null for null. */
   public static String escape(String text)
   {
      if (text == null) return null;
      StringBuilder out = new StringBuilder(text.length() + 8);
      for (int i = 0; i < text.length(); i++)
      {
         char c = text.charAt(i);
         if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') out.append(String.format("_x%04X_", (int) c));
         else if (c == '_' && isEscapeAt(text, i)) out.append("_x005F_");
         else out.append(c);
      }
      return XmlEscaper.escape(out.toString());
   }

   /** Whether "_xHHHH_" starts at the index. */
   private static boolean isEscapeAt(String text, int i)
   {
      if (i + 7 > text.length() || text.charAt(i + 1) != 'x' || text.charAt(i + 6) != '_') return false;
      for (int k = i + 2; k < i + 6; k++)
         if (Character.digit(text.charAt(k), 16) < 0) return false;
      return true;
   }
}
