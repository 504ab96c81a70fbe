package com.mirafen.sheet;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextEscaperTest
{
   /** Markup is escaped, control characters become _xHHHH_, and a literal escape keeps its text. */
   @Test
   public void escapesMarkupControlsAndLiteralEscapes()
   {
      assertEquals("a&lt;b &amp; _x0001_\t_x005F_x0041_ _x12", TextEscaper.escape("a<b & \u0001\t_x0041_ _x12"));
   }
}
