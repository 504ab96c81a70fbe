package com.mirafen.model;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The separators formulas are shown with in a locale: the decimal separator and the separator of
 * function arguments (a semicolon where the comma is the decimal separator).
 */
public class LocaleInfo
{
   public final Locale locale;
   public final char decimalSeparator;
   public final char listSeparator;

   public LocaleInfo(Locale locale)
   {
      this.locale = locale;
      decimalSeparator = DecimalFormatSymbols.getInstance(locale).getDecimalSeparator();
      listSeparator = decimalSeparator == ',' ? ';' : ',';
   }
}
