/*
 * Holds one locale's date, time and number format data and picks format patterns from it.
 * getFormatPattern maps a format kind to a pattern, choosing by fracDigits, yearDigitCount,
 * is24Hour, hasAmPm and trailer. It either returns a pattern built on the spot or an entry of
 * builtinFormats. Month and weekday names come from java.text.DateFormatSymbols for a Locale built
 * from minor. The one-based getters only read the EncodedText arrays.
 */
package com.mirafen.core;

public class NumberFormatTable extends NumberFormatSpec
{
    /**
     * The value comes from nextSerial once, when the class loads, and every table is constructed
     * with it.
     */
    public static int getDefaultType() {
        return NumberFormatTable.defaultSheetType;
    }
    /**
     * Indexes are one-based: index 1 reads element 0, and index 0 throws
     * ArrayIndexOutOfBoundsException. The other getters below follow the same rule.
     */
    public final EncodedText getDateFormat(final int index) {
        return this.dateFormats[index - 1];
    }
    public final EncodedText getTimeFormat(final int index) {
        return this.timeFormats[index - 1];
    }
    public final EncodedText getShortDateFormat(final int index) {
        return this.shortDateFormats[index - 1];
    }
    public final EncodedText getLongDateFormat(final int index) {
        return this.longDateFormats[index - 1];
    }
    public final EncodedText getNumberFormat(final int index) {
        return this.numberFormats[index - 1];
    }
    public final EncodedText getFractionFormat(final int index) {
        return this.fractionFormats[index - 1];
    }

    /**
     * With seconds it gives 19 (24-hour) or 21; without seconds, 18 or 20. Kinds 4 and 5 of
     * getFormatPattern fall back to these same builtinFormats indexes.
     */
    public final short selectDateCode(final boolean withSeconds) {
        return withSeconds ? (this.is24Hour ? (short)19 : (short)21) : (this.is24Hour ? ((short)18) : ((short)20));
    }

    /**
     * Returns early for patterns it builds itself; otherwise it sets index, leaves the switch and
     * ends in builtinFormats[index]. A kind with no case keeps index 0 and returns
     * builtinFormats[0]. For example, kind 5 with fracDigits 0 and is24Hour true sets index 19 and
     * returns builtinFormats[19].
     */
    public final String getFormatPattern(final short kind) {
        byte index = 0;
        resolved: {
            switch (kind) {
                case 1: {
                    // Every branch here returns or breaks out of resolved, so case 1 never falls
                    // into case 16.
                    switch (this.fracDigits) {
                        case 6: {
                            // Builds the pattern from yyyy when yearDigitCount is 4 and from yy
                            // otherwise; the other fracDigits values read builtinFormats.
                            return (this.yearDigitCount == 4) ? "yyyy\"\u5e74\"m\"\u6708\"" : "yy\"\u5e74\"m\"\u6708\"";
                        }
                        case 9: {
                            index = 17;
                            break resolved;
                        }
                        case 5: {
                            index = 57;
                            break resolved;
                        }
                        case 8: {
                            index = 55;
                            break resolved;
                        }
                        default: {
                            index = 17;
                            break resolved;
                        }
                    }
                }
                // Kinds 16 and 17 put a less-than or greater-than sign before builtinFormats[31]
                // or [14]; fracDigits 5, 6, 8 and 9 pick 31.
                case 16: {
                    switch (this.fracDigits) {
                        case 9:
                        case 5:
                        case 8:
                        case 6: {
                            return "<" + this.builtinFormats[31];
                        }
                        default: {
                            return "<" + this.builtinFormats[14];
                        }
                    }
                }
                case 17: {
                    switch (this.fracDigits) {
                        case 9:
                        case 5:
                        case 8:
                        case 6: {
                            return ">" + this.builtinFormats[31];
                        }
                        default: {
                            return ">" + this.builtinFormats[14];
                        }
                    }
                }
                case 0: {
                    // The default case comes first but is chosen only for unlisted fracDigits; a
                    // yearDigitCount of 4 gives a four-digit year, any other count a two-digit
                    // one.
                    switch (this.fracDigits) {
                        default: {
                            return (this.yearDigitCount == 4) ? "yyyy" : "yy";
                        }
                        case 6:
                        case 8:
                        case 5: {
                            return (this.yearDigitCount == 4) ? "yyyy\"\u5e74\"" : "yy\"\u5e74\"";
                        }
                        case 9: {
                            return (this.yearDigitCount == 4) ? "yyyy\"?\"" : "yy\"?\"";
                        }
                    }
                }
                case 2: {
                    switch (this.fracDigits) {
                        case 5:
                        case 6:
                        case 8:
                        case 9: {
                            index = 31;
                            break resolved;
                        }
                        default: {
                            index = 14;
                            break resolved;
                        }
                    }
                }
                case 3:
                case 12: {
                    switch (this.fracDigits) {
                        // With fracDigits 6 and no 24-hour mode this falls through to the pattern
                        // of cases 8 and 5; in 24-hour mode trailer is put in front.
                        case 6: {
                            if (this.is24Hour) {
                                return this.trailer.toString() + "h\"\u6642\"";
                            }
                        }
                        case 8:
                        case 5: {
                            return "h\"\u6642\"";
                        }
                        case 9: {
                            return "h\"?\"";
                        }
                        // With fracDigits 3 and 24-hour mode, the hour is followed by an escaped
                        // dot and trailer; otherwise it breaks to the shared return below, as
                        // unlisted values do.
                        case 3: {
                            if (this.is24Hour) {
                                return "h\\." + this.trailer.toString();
                            }
                            break;
                        }
                    }
                    // Without 24-hour mode this gives plain h. In 24-hour mode, trailer goes
                    // before h when hasAmPm is set and after it otherwise, separated by an escaped
                    // space.
                    return this.is24Hour ? (this.hasAmPm ? (this.trailer.toString() + "\\ h") : ("h\\ " + this.trailer)) : "h";
                }
                case 4: {
                    switch (this.fracDigits) {
                        case 9:
                        case 8:
                        case 5: {
                            index = 32;
                            break resolved;
                        }
                        case 6: {
                            if (this.is24Hour) {
                                index = 55;
                                break resolved;
                            }
                            index = 32;
                            break resolved;
                        }
                    }
                    // Unlisted fracDigits end up here; the plain break leaves the outer switch and
                    // still reaches builtinFormats[index].
                    index = (this.is24Hour ? ((byte)18) : ((byte)20));
                    break;
                }
                case 5: {
                    switch (this.fracDigits) {
                        case 9:
                        case 8:
                        case 5: {
                            index = 33;
                            break resolved;
                        }
                        case 6: {
                            if (this.is24Hour) {
                                index = 56;
                                break resolved;
                            }
                            index = 33;
                            break resolved;
                        }
                    }
                    index = (this.is24Hour ? ((byte)19) : ((byte)21));
                    break;
                }
                case 13: {
                    switch (this.fracDigits) {
                        case 5:
                        case 6: {
                            return "m\"\u6708\"d\"\u65e5\"";
                        }
                        // Reads builtinFormats[56], the same slot that kind 5 uses with fracDigits
                        // 6 in 24-hour mode.
                        case 8: {
                            index = 56;
                            break resolved;
                        }
                        case 9: {
                            return "m\"?\"d\"?\"";
                        }
                        default: {
                            index = 16;
                            break resolved;
                        }
                    }
                }
                case 14: {
                    switch (this.fracDigits) {
                        case 5:
                        case 8:
                        case 6: {
                            return "m\"\u6708\"";
                        }
                        case 9: {
                            return "m\"?\"";
                        }
                        default: {
                            return "mmm";
                        }
                    }
                }
            }
        }
        return this.builtinFormats[index];
    }
    public NumberFormatTable(final int primary, final int secondary) {
        super(NumberFormatTable.defaultSheetType, primary, secondary);
    }

    /** The locale of the table (its primary id). */
    private java.util.Locale locale() {
        // Language and country both come from minor through CollationFactory, and a new Locale is
        // built on each call.
        return new java.util.Locale(CollationFactory.languageCode(this.minor), CollationFactory.countryCode(this.minor));
    }

    /** The name of a month, 1 = January. */
    public String monthName(final short month) {
        // getMonths is zero-based, hence month - 1: 1 reads the first month and 0 throws. A new
        // DateFormatSymbols is created on every call.
        return new java.text.DateFormatSymbols(locale()).getMonths()[month - 1];
    }

    public String monthAbbrev(final short month) {
        return new java.text.DateFormatSymbols(locale()).getShortMonths()[month - 1];
    }

    /** The name of a weekday, 1 = Sunday. */
    public String dayName(final short weekday) {
        // getWeekdays is indexed by Calendar day numbers and has an empty element 0, so weekday is
        // used as is: 1 gives Sunday's name and 0 an empty string.
        return new java.text.DateFormatSymbols(locale()).getWeekdays()[weekday];
    }

    /**
     * Same indexing as dayName, using the short names.
     */
    public String dayAbbrev(final short weekday) {
        return new java.text.DateFormatSymbols(locale()).getShortWeekdays()[weekday];
    }

    /** Weekday names of the alternate (East Asian) forms; the locale's own names. */
    public String altDayName(final short weekday) {
        return dayName(weekday);
    }

    public String altDayAbbrev(final short weekday) {
        return dayAbbrev(weekday);
    }
    public String negativeFormat;
    public String positiveFormat;
    public String zeroFormat;
    public String textFormat;
    public String currencyFormat;
    public String accountingFormat;
    public int dayOfWeekIndex;
    public int monthIndex;
    public int yearDigitCount;
    public boolean hasAmPm;
    public boolean is24Hour;
    /** Date parts order of the locale: 0 month-day-year, 1 day-month-year, 2 year-month-day. */
    public int dateOrder;
    public CharIndex dateSeparator;
    public CharIndex timeSeparator;
    public CharIndex decimalSymbol;
    public CharIndex amSymbol;
    public CharIndex pmSymbol;
    public String longTimeFormat;
    public String shortTimeFormat;
    public String longDateText;
    public String shortDateText;
    public String dayFormat;
    public String monthFormat;
    public String yearFormat;
    public String hourFormat;
    public String minuteFormat;
    public String secondFormat;
    public String weekdayFormat;
    public String decimalSeparator;
    public String thousandsSeparator;
    public String currencySymbol;
    public String percentFormat;
    public String scientificFormat;
    public String fractionText;
    public String ampmFormat;
    public boolean[] boolFlags;
    public String[] builtinFormats;
    public int decimalPlaces;
    public boolean[] localeFlags;
    public EncodedText[] dateFormats;
    public EncodedText[] timeFormats;
    public EncodedText[] shortDateFormats;
    public EncodedText[] longDateFormats;
    public EncodedText[] numberFormats;
    public EncodedText[] fractionFormats;
    public byte[] byteData;
    public char[][] localeNames = new char[0][];
    public char[][] localeAbbreviations = new char[0][];
    public short[][] localeIndexes = new short[0][];
    public int[] characterTable = new int[257];
    public int[] typeIndexes;
    private static int defaultSheetType;
    static {
        NumberFormatTable.defaultSheetType = nextSerial();
    }
}
