/*
 * Builds, per language, the characters and keyword texts that number-format codes are written
 * with, then gathers them into two token buffers. The constructor reads them from localized names
 * when CollationFactory reports the spec's patch value as supported. It falls back to fixed ASCII
 * codes and English keywords when that value is not supported or when any step throws. initTokens
 * runs last in either path. forContext hands out one shared instance per minor and patch pair and
 * also caches it in the asking context.
 */
package com.mirafen.core;

import com.mirafen.r.format.FormatNames;

public class FormatCodes extends Version {
   /**
    * Structural characters checked in every format section, including the first character of the
    * General keyword; built in initTokens.
    */
   public TextBuffer formatTokens;
   /**
    * Starts as a copy of formatTokens taken before the digit symbols are added, then gains the
    * spec and date/time letters and any locale letters that are present.
    */
   public TextBuffer conditionTokens;
   public CharIndex zeroDigit;
   public CharIndex digitHash;
   public CharIndex questionDigit;
   public CharIndex exponentMark;
   public CharIndex percentMark;
   public CharIndex slashMark;
   public CharIndex quoteMark;
   public CharIndex atSign;
   public CharIndex starMark;
   public CharIndex underscoreMark;
   public CharIndex openBracket;
   public CharIndex closeBracket;
   public CharIndex yearLetter;
   public CharIndex monthLetter;
   public CharIndex dayLetter;
   public CharIndex hourLetter;
   public CharIndex minuteLetter;
   public CharIndex secondLetter;
   public CharIndex eraLetter;
   public CharIndex eLetter;
   public CharIndex aLetter;
   public CharIndex thaiLetterDo;
   public CharIndex thaiLetterWo;
   public CharIndex thaiLetterPo;
   public CharIndex thaiLetterCho;
   public CharIndex thaiLetterNo;
   public CharIndex thaiLetterTho;
   public CharIndex bLetter;
   public CharIndex tLetter;
   public EncodedText generalText;
   public EncodedText[] colorTokens = new EncodedText[9];
   public EncodedText[] comparisonTokens = new EncodedText[6];
   public CharIndex semicolonMark;
   public EncodedText ampmText;
   public EncodedText apText;
   /** Locale-specific codes: Thai digits, era year, weekday, alternate year; '\ufffd' when the locale has none. */
   public CharIndex thaiDigitsMark;
   public CharIndex eraYearLetter;
   public CharIndex weekdayLetter;
   public CharIndex altYearLetter;
   /**
    * Identifies this table kind in a context's version cache; forContext passes it along with the
    * minor and patch values.
    */
   private static int serial = nextSerial();
   /**
    * Process-wide cache keyed by minor and patch, guarded by its own monitor.
    */
   private static ReferenceList sharedCache = new ReferenceList(4);

   /**
    * Rebuilds both buffers from scratch, so a call after a failed localized pass starts clean.
    * generalText, ampmText, spec.trailer and spec.separator must each have at least one character,
    * since only the first one is added.
    */
   protected void initTokens(NumberFormatSpec spec) {
      // the locale-specific codes are absent unless the localized names set them
      CharTable table = CharTable.getOrCreate(null, spec.patch);
      if (this.thaiDigitsMark == null) this.thaiDigitsMark = new CharIndex(table, '\ufffd');
      if (this.eraYearLetter == null) this.eraYearLetter = new CharIndex(table, '\ufffd');
      if (this.weekdayLetter == null) this.weekdayLetter = new CharIndex(table, '\ufffd');
      if (this.altYearLetter == null) this.altYearLetter = new CharIndex(table, '\ufffd');
      this.formatTokens = new TextBuffer();
      this.formatTokens.appendSymbol(this.openBracket);
      this.formatTokens.appendSymbol(this.quoteMark);
      this.formatTokens.appendSymbol(this.starMark);
      this.formatTokens.appendSymbol(this.underscoreMark);
      this.formatTokens.appendSymbol(spec.numerator);
      this.formatTokens.appendChar(this.generalText.chars[0]);
      this.formatTokens.appendSymbol(this.semicolonMark);
      // The copy is taken here, so the digit, percent, exponent, slash and at-sign symbols and the
      // two spec symbols appended to formatTokens further down stay out of conditionTokens.
      this.conditionTokens = new TextBuffer(this.formatTokens);
      this.conditionTokens.appendSymbol(spec.integerPart);
      this.conditionTokens.appendSymbol(spec.exponent);
      this.conditionTokens.appendChar(spec.trailer.chars[0]);
      this.conditionTokens.appendChar(this.ampmText.chars[0]);
      this.conditionTokens.appendSymbol(this.hourLetter);
      this.conditionTokens.appendSymbol(this.minuteLetter);
      this.conditionTokens.appendSymbol(this.secondLetter);
      this.conditionTokens.appendSymbol(this.yearLetter);
      this.conditionTokens.appendSymbol(this.monthLetter);
      this.conditionTokens.appendSymbol(this.dayLetter);
      if(this.eraLetter.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.eraLetter);
      }

      if(this.eLetter.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.eLetter);
      }

      if(this.aLetter.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.aLetter);
      }

      if(this.thaiLetterDo.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.thaiLetterDo);
      }

      if(this.thaiLetterWo.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.thaiLetterWo);
      }

      if(this.thaiLetterPo.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.thaiLetterPo);
      }

      if(this.thaiLetterCho.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.thaiLetterCho);
      }

      if(this.thaiLetterNo.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.thaiLetterNo);
      }

      if(this.thaiLetterTho.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.thaiLetterTho);
      }

      if(this.bLetter.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.bLetter);
      }

      this.formatTokens.appendSymbol(this.zeroDigit);
      this.formatTokens.appendSymbol(this.digitHash);
      this.formatTokens.appendSymbol(this.questionDigit);
      this.formatTokens.appendSymbol(this.percentMark);
      this.formatTokens.appendSymbol(this.exponentMark);
      this.formatTokens.appendSymbol(this.slashMark);
      this.formatTokens.appendSymbol(this.atSign);
      this.formatTokens.appendSymbol(spec.leading);
      this.formatTokens.appendSymbol(spec.trailing);
      this.formatTokens.appendChar(spec.separator.chars[0]);
      // Added to conditionTokens, not formatTokens, like the optional letters above.
      if(this.tLetter.ch != '\ufffd') {
         this.conditionTokens.appendSymbol(this.tLetter);
      }

   }

   /**
    * Registers under serial with the spec's minor and patch. The comparison texts and the AM/PM
    * and A/P texts are the same in every language.
    */
   protected FormatCodes(CellContext context, NumberFormatSpec formatter) {
      super(serial, formatter.minor, formatter.patch);
      // Two-character operators come before the one-character ones that start them, so a scan in
      // index order meets "<=" before "<".
      this.comparisonTokens[0] = new EncodedText(context, "<=");
      this.comparisonTokens[1] = new EncodedText(context, ">=");
      this.comparisonTokens[2] = new EncodedText(context, "<>");
      this.comparisonTokens[3] = new EncodedText(context, "<");
      this.comparisonTokens[4] = new EncodedText(context, "=");
      this.comparisonTokens[5] = new EncodedText(context, ">");
      this.ampmText = new EncodedText(context, "AM/PM");
      this.apText = new EncodedText(context, "A/P");
      // Any exception while reading the localized names, or in initTokens, drops to the fallback
      // below, which overwrites the fields already set. The four locale marks are only ever set by
      // initTokens.
      if(CollationFactory.isSupported(formatter.patch)) {
         try {
            FormatNames names = FormatNames.forLanguage(context, formatter.patch);
            this.zeroDigit = names.charFor(context, 1073741827);
            this.digitHash = names.charFor(context, 1073741828);
            this.questionDigit = names.charFor(context, 1073741829);
            this.exponentMark = names.charFor(context, 1073741830);
            this.percentMark = names.charFor(context, 1073741831);
            this.slashMark = names.charFor(context, 1073741832);
            this.quoteMark = names.charFor(context, 1073741834);
            this.atSign = names.charFor(context, 1073741835);
            this.starMark = names.charFor(context, 1073741836);
            this.underscoreMark = names.charFor(context, 1073741837);
            this.openBracket = names.charFor(context, 1073741838);
            this.closeBracket = names.charFor(context, 1073741839);
            this.yearLetter = names.charFor(context, 1073741840);
            this.monthLetter = names.charFor(context, 1073741841);
            this.dayLetter = names.charFor(context, 1073741842);
            this.hourLetter = names.charFor(context, 1073741843);
            this.minuteLetter = names.charFor(context, 1073741844);
            this.secondLetter = names.charFor(context, 1073741845);
            this.eraLetter = names.charFor(context, 1073741846);
            this.eLetter = names.charFor(context, 1073741847);
            this.aLetter = names.charFor(context, 1073741848);
            this.thaiLetterDo = names.charFor(context, 1073741851);
            this.thaiLetterWo = names.charFor(context, 1073741852);
            this.thaiLetterPo = names.charFor(context, 1073741853);
            this.thaiLetterCho = names.charFor(context, 1073741854);
            this.thaiLetterNo = names.charFor(context, 1073741855);
            this.thaiLetterTho = names.charFor(context, 1073741856);
            this.bLetter = names.charFor(context, 1073741850);
            this.tLetter = names.charFor(context, 1073741849);
            this.generalText = names.textFor(context, 1073741859);
            this.colorTokens[0] = names.textFor(context, 1073741860);
            this.colorTokens[1] = names.textFor(context, 1073741861);
            this.colorTokens[2] = names.textFor(context, 1073741862);
            this.colorTokens[3] = names.textFor(context, 1073741863);
            this.colorTokens[4] = names.textFor(context, 1073741864);
            this.colorTokens[5] = names.textFor(context, 1073741865);
            this.colorTokens[6] = names.textFor(context, 1073741866);
            this.colorTokens[7] = names.textFor(context, 1073741867);
            this.colorTokens[8] = names.textFor(context, 1073741868);
            this.semicolonMark = names.charFor(context, 1073741869);
            // A successful localized pass returns here and skips the fallback.
            this.initTokens(formatter);
            return;
         } catch (Throwable ignored) {
            ;
         }
      }

      // Fallback codes; in this path monthLetter and minuteLetter are both 'm'.
      this.zeroDigit = new CharIndex(context, '0');
      this.digitHash = new CharIndex(context, '#');
      this.questionDigit = new CharIndex(context, '?');
      this.exponentMark = new CharIndex(context, 'E');
      this.percentMark = new CharIndex(context, '%');
      this.slashMark = new CharIndex(context, '/');
      this.quoteMark = new CharIndex(context, '\"');
      this.atSign = new CharIndex(context, '@');
      this.starMark = new CharIndex(context, '*');
      this.underscoreMark = new CharIndex(context, '_');
      this.openBracket = new CharIndex(context, '[');
      this.closeBracket = new CharIndex(context, ']');
      this.yearLetter = new CharIndex(context, 'y');
      this.monthLetter = new CharIndex(context, 'm');
      this.dayLetter = new CharIndex(context, 'd');
      this.hourLetter = new CharIndex(context, 'h');
      this.minuteLetter = new CharIndex(context, 'm');
      this.secondLetter = new CharIndex(context, 's');
      this.eraLetter = new CharIndex(context, 'g');
      this.eLetter = new CharIndex(context, 'e');
      this.aLetter = new CharIndex(context, 'a');
      this.thaiLetterDo = new CharIndex(context, '\u0e14');
      this.thaiLetterWo = new CharIndex(context, '\u0e27');
      this.thaiLetterPo = new CharIndex(context, '\u0e1b');
      this.thaiLetterCho = new CharIndex(context, '\u0e0a');
      this.thaiLetterNo = new CharIndex(context, '\u0e19');
      this.thaiLetterTho = new CharIndex(context, '\u0e17');
      this.bLetter = new CharIndex(context, 'b');
      this.tLetter = new CharIndex(context, 't');
      this.generalText = new EncodedText(context, "General");
      this.colorTokens[0] = new EncodedText(context, "Black");
      this.colorTokens[1] = new EncodedText(context, "Blue");
      this.colorTokens[2] = new EncodedText(context, "Cyan");
      this.colorTokens[3] = new EncodedText(context, "Green");
      this.colorTokens[4] = new EncodedText(context, "Magenta");
      this.colorTokens[5] = new EncodedText(context, "Red");
      this.colorTokens[6] = new EncodedText(context, "White");
      this.colorTokens[7] = new EncodedText(context, "Yellow");
      this.colorTokens[8] = new EncodedText(context, "Color");
      this.semicolonMark = new CharIndex(context, ';');
      this.initTokens(formatter);
   }

   /**
    * Checks the context's own cache first, then sharedCache under its monitor, and builds a new
    * table only if neither has one. The instance is built with the context that first asked and is
    * then shared with every context using the same minor and patch. A null context skips both the
    * context lookup and the store.
    */
   public static FormatCodes forContext(CellContext context, NumberFormatSpec formatter) {
      Object sharedTable = null;
      Version table = context != null?context.getCached(serial, formatter.minor, formatter.patch):null;
      if(table == null) {
         synchronized(sharedCache) {
            sharedTable = sharedCache.findByPosition(formatter.minor, formatter.patch);
            if(sharedTable == null) {
               sharedTable = new FormatCodes(context, formatter);
               sharedCache.add((Version)sharedTable);
            }
         }

         if(context != null) {
            context.putCached((Version)sharedTable);
         }

         return (FormatCodes)sharedTable;
      } else {
         return (FormatCodes)table;
      }
   }
}
