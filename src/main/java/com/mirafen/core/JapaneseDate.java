/*
 * Converts between serial day numbers and broken-down date and time fields. In a serial, the
 * integer part counts days with serial 1 as January 1, 1900, and the fraction is the time of day.
 * decodeSerial splits serial into year, month, day, weekday, quarter, era and time fields.
 * recomputeSerial, setSerialFromTime and finalizeSerial go the other way, and fromMillis and
 * toSerial wrap them for epoch and Calendar values. parseWithFormat reads date and time text from
 * a TokenScanner using separators, keywords and patterns from a NumberFormatTable, filling the
 * same fields so finalizeSerial can then produce serial.
 */
package com.mirafen.core;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class JapaneseDate
{
  //--------------------------------------------------------------------
  // Date decoding results
  //--------------------------------------------------------------------

  public short month;
  public short day;
  public short weekday; // 1 = Sunday, 7 = Saturday
  /**
   * Ranges from 1 to 4 and is derived from month by decodeSerial.
   */
  public short quarter;
  public short year;

  /**
   * Holds the year within the era that decodeSerial picks from fmt.fracDigits, and equals year
   * when no era applies.
   */
  public short eraYear;
  /**
   * Set by decodeSerial as year plus 543.
   */
  public short buddhistYear;

  public String eraAbbrev; // e.g., "H" for Heisei
  public String eraShortName; // single-character era name
  public String eraName; // full era name

  //--------------------------------------------------------------------
  // Time decoding results
  //--------------------------------------------------------------------

  public short hour;
  /**
   * Holds the 12-hour clock value: hour 0 gives 12, and hours 13 to 23 give 1 to 11.
   */
  public short hour12;
  public short minute;
  public short second;
  /**
   * After decodeSerial this is in units of the rounding scale, not always milliseconds: with
   * maxFracDigits 2, a fraction of 0.456 s is stored as 46.
   */
  public short millisecond;

  /**
   * Counts days, with the time of day as the fraction. The decode methods read it, and the
   * recompute and set methods write it.
   */
  public double serial;

  //--------------------------------------------------------------------
  // Local state
  //--------------------------------------------------------------------

  private char[] patternChars = new char[96];
  /**
   * Counts the tokens in patternChars, which holds three chars per token: code, value and
   * millisecond fraction. Its 96 chars fit the 32 tokens that parseWithFormat allows.
   */
  private int patternLength;
  /**
   * Serves as a cursor shared by matchToken, matchChars and parseWithFormat. It holds how many
   * chars or tokens the last call matched, and it carries over from one candidate entry to the
   * next.
   */
  private int matchPos;

  //--------------------------------------------------------------------
  // Token codes used while parsing
  //--------------------------------------------------------------------

  private static final char RESTYPE_NUMBER = '\u0100';
  /**
   * In each code, the high byte is the class and the low byte picks a kind within that class.
   * matchChars compares classes first, so a plain RESTYPE_NUMBER token can fill any 0x01xx slot
   * such as day, month or year, while a token with a nonzero low byte must equal its slot exactly.
   */
  private static final char RESTYPE_DAY = '\u0101';
  private static final char RESTYPE_MONTH = '\u0102';
  private static final char RESTYPE_YEAR = '\u0103';
  private static final char RESTYPE_ERA_YEAR = '\u0104';
  private static final char RESTYPE_HOUR24 = '\u0105';
  private static final char RESTYPE_MINUTE = '\u0106';
  private static final char RESTYPE_SECOND = '\u0107';
  private static final char RESTYPE_MONTH_NAME = '\u0200';
  private static final char RESTYPE_ERA = '\u0300';
  private static final char CCL_DATE = '\u0700';
  private static final char CCL_COMMA = '\u0800';
  private static final char CCL_DECIMAL = '\u0900';
  private static final char RESTYPE_AMPM = '\u0a00';
  private static final char CCL_TIME = '\u0b00';

  /**
   * These are the rank values that the fast path of parseWithFormat writes to rank[0]. The token
   * path may instead take its rank from a locale pattern.
   */
  private static final short RESULT_DATE = 14;
  private static final short RESULT_TIME12 = 18;
  private static final short RESULT_TIME12_SECONDS = 19;
  private static final short RESULT_TIME = 20;
  private static final short RESULT_TIME_SECONDS = 21;
  private static final short RESULT_DATE_TIME = 22;
  /**
   * This bit in a locale pattern's second char marks a date group, and the low 15 bits of that
   * char are its rank.
   */
  private static final int RESULT_HAS_DATE = 0x8000;

  // first serial number past the supported date range
  private static final double MAX_SERIAL = 2958466.0;

  //--------------------------------------------------------------------
  // Static helpers
  //--------------------------------------------------------------------

  private static final byte[] daysInMonthTable = new byte[]
  {
    0,31,28,31,30,31,30,31,31,30,31,30,31
  };

  /**
   * Entry i is the number of days through month i in a non-leap year. Ending at 365 lets the month
   * loop in decodeSerial stop for any day of the year.
   */
  private static final short[] cumulativeDaysTable = new short[]
  {
    0,31,59,90,120,151,181,212,243,273,304,334,365
  };

  /**
   * Gives the serial on which each era starts, newest first. The search in decodeSerial stops at
   * the first start not above serial, and Meiji's 0 ends that search for any nonnegative serial.
   */
  private static final double[] eraStarts = new double[]
  {
    32516,//Heisei
    9856,//Showa
    4595,//Taisho
    0,//Meiji
  };
  /**
   * Gives the Gregorian year that is era year 1, in the same order as eraStarts.
   */
  private static final short[] eraYearBases = new short[]
  {
    1989,//Heisei
    1926,//Showa
    1912,//Taisho
    1868,//Meiji
  };

  private static final String[] eraAbbrevs = new String[]
  {
    "H",//Heisei
    "S",//Showa
    "T",//Taisho
    "M",//Meiji
  };

  private static final String[] eraShortNames;
  /**
   * Builds one single-character name per era from the code points below, in the same order as the
   * other era tables.
   */
  static
  {
    char[] chars = new char[4];
    chars[0] = 0x5e73;
    chars[1] = 0x662d;
    chars[2] = 0x5927;
    chars[3] = 0x660e;
    eraShortNames = new String[]
      {
        new String(chars,0,1),
        new String(chars,1,1),
        new String(chars,2,1),
        new String(chars,3,1),
      };
  }
  
  /**
   * Full era names, indexed like eraStarts.
   */
  private static final String[] eraNames = new String[]
  {
    "\u5e73\u6210",
    "\u662d\u548c",
    "\u5927\u6b63",
    "\u660e\u6cbb",
  };

  private static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                                                                   Locale.US);

  //--------------------------------------------------------------------
  // Static state
  //--------------------------------------------------------------------

  private static JapaneseDate scratch = new JapaneseDate();
  /**
   * Every fromMillis call reuses this together with scratch and scratchCalendar, so each call
   * replaces the values left by the previous one.
   */
  private static Date scratchDate = new Date();
  /**
   * Uses the default time zone and locale, so fromMillis yields local wall-clock serials.
   */
  private static Calendar scratchCalendar = Calendar.getInstance();

  //--------------------------------------------------------------------
  // Instance state
  //--------------------------------------------------------------------

  private CellValue parser = null;
  private Criteria formatPattern = null;
  private FormatBuffer eraInfo = null;

  public JapaneseDate()
  {
  }

  public JapaneseDate(double s)
  {
    serial = s;
  }

  /**
   * Splits serial into fields, and returns false without changing any field when a requested part
   * is out of range. maxFracDigits 3, 2 or 1 rounds to 1, 10 or 100 ms units, and any other value
   * rounds to whole seconds. fmt.fracDigits 8 gives Japanese eras and 6 gives years counted from
   * 1912; otherwise eraYear equals year and the era names are empty.
   */
  private boolean decodeSerial(NumberFormatSpec fmt, boolean decodeDate, boolean decodeTime, int maxFracDigits)
  {
    if(decodeDate && !isValidSerial())
      return false;
    if(decodeTime && !isValidTimeSerial())
      return false;

    int decimalScale = 1000;

    switch(maxFracDigits)
    {
      case 3:
        decimalScale = 1;
        break;
      case 2:
        decimalScale = 10;
        break;
      case 1:
        decimalScale = 100;
        break;
    }

    int serialDate = (int)serial;
    // Rounds the day fraction to whole milliseconds; a fraction of 0.5 gives 43200000.
    int ms = (int)((serial - serialDate)*24.0*60.0*60.0*1000.0 + 0.5);
    int rem = ms % 1000;
    // rem ends up as whole seconds in milliseconds, and millisecond keeps the leftover 0 to 999.
    int millisecond = (rem*1000)/1000;
    rem = ms - rem;

    // With maxFracDigits 2, 996 ms gives (996+5)/10 = 100, which reaches 1000/10. A second is then
    // carried into rem and millisecond becomes 0.
    millisecond = (millisecond + decimalScale/2)/decimalScale;

    if(millisecond >= 1000/decimalScale)
    {
      rem += 1000;
      millisecond -= 1000/decimalScale;
    }

    // Rounding a fraction just below 1 can reach a full day, which moves the result to the next
    // date.
    if(rem >= 24L*60*60*1000)
    {
      ++serialDate;
      rem -= 24L*60*60*1000;
    }

    if(decodeDate)
    {
      // 1 = Sunday, 2 = Monday, ..., 7 = Saturday
      weekday = (short)((serialDate-1)%7 + 1);
  
      // Serial 1 gives 1 (Sunday); serial 0 gives 0 here and is turned into 7.
      if(weekday <= 0)
        weekday = (short)(7-weekday);
  
      // Up to serial 36525 the century is 19; beyond that, every 146097 days (400 years) add four
      // centuries.
      int century = 19;
      if(serialDate > 36525)
        century = 20 + ((serialDate - 36526)*4)/(365*400 + 97);
  
      // Rebases serialDate to day 1 of the century. For century 20 it subtracts 36525, so serial
      // 36526 becomes 1, which is January 1, 2000.
      if(century > 19)
        serialDate = serialDate - (36525 + 36524*(century - 20) + (century - 17)/4);
  
      // isLeapEra says whether the century's first year is leap, which makes the first four-year
      // span one day longer. For example, century 19 with serialDate 367 gives 4*366/1461 = 1, so
      // the year is 1901; subtracting 366 leaves day 1, January 1.
      int century4Years = (4*(serialDate - (isLeapEra(century) ? 1 : 0)))/(365*4 + 1);
  
      year = (short)(century*100 + century4Years);
  
      if(century4Years > 0)
        serialDate = serialDate - (365 + (isLeapEra(century) ? 1 : 0) + 365*(century4Years - 1) + (century4Years - 1)/4);
  
      // Walks cumulativeDaysTable, adding a day from February on in leap years, until serialDate
      // fits. Because isLeapYear(1900) is true, serial 60 ends in month 2 with day 29.
      month = 1;
      int m = 0;
      boolean isLeapYear = isLeapYear(year);
      for(;;)
      {
        int nextDays = cumulativeDaysTable[month];
        if(month >= 2 && isLeapYear)
          nextDays++;
        if(serialDate <= nextDays)
          break;
        month++;
        m = nextDays;
      }
  
      day = (short)(serialDate - m);
      quarter = (short)(((month - 1)/3) + 1);
  
      switch(fmt != null ? fmt.fracDigits : 0)
      {
        case 8:
          int era;
          // Because eraStarts is newest first, the first start not above serial picks the era; for
          // example, 1993 in the first era gives 1993 - 1989 + 1 = 5.
          for(era = 0; eraStarts[era] > serial; era++) { }
  
          eraYear = (short)(year - eraYearBases[era] + 1);
          eraAbbrev = eraAbbrevs[era];
          eraShortName = eraShortNames[era];
          eraName = eraNames[era];
          break;
        case 6:
          // Years from 1912 on count up from 1 at 1912; earlier years count backward, with 1911
          // giving 1, and use their own names.
          if(year < 1912)
          {
            eraYear = (short)(1912 - year);
            eraShortName = eraAbbrev = "\u6c11\u570b\u524d";
            eraName = "\u4e2d\u83ef\u6c11\u570b\u524d";
          }
          else
          {
            eraYear = (short)(year - 1911);
            eraShortName = eraAbbrev = "\u6c11\u570b";
            eraName = "\u4e2d\u83ef\u6c11\u570b";
          }
          break;
        default:
          // Clearing the era strings keeps names from an earlier decode from remaining.
          eraYear = year;
          eraName = "";
          eraShortName = "";
          eraAbbrev = "";
          break;
      }
  
      buddhistYear = (short)(year + 543);
    }

    if(decodeTime)
    {
      this.millisecond = (short)millisecond;
      // rem holds whole seconds as milliseconds; for example, 52200000 gives hour 14, hour12 2,
      // minute 30 and second 0.
      hour = (short)(rem/(3600*1000));
      hour12 = (short)(hour==0 ? 12 : hour <= 12 ? hour : hour-12);
      minute = (short)(rem/(60L*1000)%60);
      second = (short)(rem/1000%60);
    }
    return true;
  }

  /**
   * Decodes only the date fields, so the time fields keep their previous values.
   */
  public boolean decodeDate(NumberFormatSpec fmt, int maxFracDigits)
  {
    return decodeSerial(fmt, true, false, maxFracDigits);
  }

  public boolean decodeDate(int maxFracDigits)
  {
    return decodeDate(null, maxFracDigits);
  }

  /**
   * Builds serial from year, month and day, turning years 0 to 99 into 1900 to 1999. Months
   * outside 1 to 12 roll into neighbouring years, so month 14 of 2020 becomes February 2021. day
   * is not range-checked, so January 32 gives the same serial as February 1. Returns false if the
   * year leaves 1900 to 9999 or serial is out of range.
   */
  public boolean recomputeSerial()
  {
    year = normalizeYear(year);

    if(year < 1900 || year > 9999)
      return false;

    while(month > 12)
    {
      ++year;
      if(year > 9999)
        return false;
      month -= 12;
    }
    
    while(month < 1)
    {
      --year;
      if(year < 1900)
        return false;
      month += 12;
    }

    int rem;

    // Counts the days before January 1 of year, with a leap day every fourth year from 1900 on.
    // For 2000 this gives 36500 + 103/4 = 36525, and January 1 then adds 1 to reach 36526.
    serial = (year-1900)*(365) + (year-1897)/4;        

    // From 2101 on, century years that isLeapYear rejects lose their extra day: 2101 gives rem
    // 100, which removes one day for 2100.
    if(year > 2001)
    {
      rem = year-2001;
      serial = serial - (rem/100 - rem/400);//century years not divisible by 400 are not leap years
    }
    
    // The leap day is added only for months after February in a leap year.
    serial = serial + cumulativeDaysTable[month-1] + (isLeapYear(year) && month > 2 ? 1 : 0) + day;

    return isValidSerial();
  }

  public boolean decodeTime(int maxFracDigits)
  {
    return decodeSerial(null, false, true, maxFracDigits);
  }

  /**
   * Turns the time fields into a fraction of a day, so 18:00:00.000 gives 0.75. With decodeOnly
   * the fraction replaces serial; otherwise it is added to the date already held in serial.
   * Negative fields or an out-of-range result return false and leave serial unchanged.
   */
  public boolean setSerialFromTime(boolean decodeOnly)
  {
    if(hour < 0 || minute < 0 || second < 0 || millisecond < 0)
      return false;

    double serialTime = ((hour*60.0+minute)*60.0+second)*1000.0+millisecond;

    serialTime = serialTime/(24*60*60*1000);

    if(!decodeOnly)
      serialTime += serial;

    if(!isTimeSerialInRange(serialTime))
      return false;

    serial = serialTime;
    return true;
  }

  public void setCurrentTime(CellContext context)
  {
    fillCurrentTime(context);
  }

  public void setToNow(CellContext context)
  {
    fillCurrentTime(context);
  }

  /**
   * Sets the date and time fields from the system clock in the default time zone, reusing
   * context.created as the Date and overwriting its time. serial and the weekday, quarter and era
   * fields are not changed.
   */
  public void fillCurrentTime(CellContext context)
  {
    Date d = context.created;

    long ms = System.currentTimeMillis();
    d.setTime(ms);

    month = (short)(d.getMonth()+1);
    day = (short)d.getDate();
    year = (short)(1900 + d.getYear());
    hour = (short)d.getHours();
    hour12 = (short)(hour==0 ? 12 : hour <= 12 ? hour : hour-12);
    minute = (short)d.getMinutes();
    second = (short)d.getSeconds();
    millisecond = (short)(ms%1000);
  }

  public boolean decodeDateTime(NumberFormatSpec fmt,int maxFracDigits)
  {
    return decodeSerial(fmt, true, true, maxFracDigits);
  }

  public boolean decodeDateTime(int maxFracDigits)
  {
    return decodeDateTime(null, maxFracDigits);
  }

  /**
   * When year, month and day are all 0, as parseWithFormat leaves them for time-only input, serial
   * becomes just the day fraction. Otherwise the date is rebuilt by recomputeSerial and the time
   * is added to it. Returns false if either step fails.
   */
  public boolean finalizeSerial()
  {
    boolean timeOnly = (month == 0 && day == 0 && year == 0);

    if(timeOnly || recomputeSerial())
    {
      if(setSerialFromTime(timeOnly))
        return true;
    }

    return false;
  }

  /**
   * Tests the locale pattern localeNames[nameIndex] against the tokens starting at offset. A
   * pattern holds a count at [0], rank and RESULT_HAS_DATE bits at [1], then token codes ending in
   * 0. Returns 0 on a match, with matchPos set to the token count. Returns 2 to try the next
   * pattern, and 1 to end the search: past the last pattern, when [0] is below matchPos, or when
   * the pattern's class sorts above the token's.
   */
  private short matchChars(NumberFormatTable table, int offset, int nameIndex)
  {
    if(nameIndex >= table.localeNames.length)
      return 1;

    char[] localeName = table.localeNames[nameIndex];

    int firstMatched = localeName[0];

    if(firstMatched < matchPos)
      return 1;

    // Comparison resumes at matchPos, which carries over from the previous pattern, and looks only
    // at the class byte.
    if(matchPos + offset < patternLength)
    {
      int c1 = localeName[matchPos + 2] & 0xff00;
      int c2 = patternChars[(matchPos + offset)*3] & 0xff00;

      int cmp = c1 - c2;
      if(cmp < 0)
        return 2;

      if(cmp > 0)
        return 1;

      matchPos++;

      while(matchPos + offset < patternLength)
      {
        c1 = (localeName[matchPos + 2] & 0xff00);
        c2 = (patternChars[(matchPos + offset)*3] & 0xff00);

        if(c1 != c2)
        {
          break;
        }
        matchPos++;
      }
    }

    // The pattern must end exactly where the class matches stopped; a pattern with more slots does
    // not match.
    if(localeName[matchPos + 2] != 0)
      return 2;

    // Checks each matched token's value against its slot. A number 13 can fill a day slot but not
    // a month slot, and a year must be at most 99 or within 1900 to 9999.
    for(int i = matchPos;i-- > 0;)
    {
      boolean ok = true;
      char code = patternChars[(i + offset)*3];
      // a specific token code must match the pattern exactly
      if((code & ~0xff00) != 0 && code != localeName[i + 2])
        return 2;
      switch(localeName[i + 2])
      {
        case RESTYPE_DAY:
          short value = (short)patternChars[(i + offset)*3+1];
          ok = (value >= 1 && value <= 31);
          break;

        case RESTYPE_MONTH:
          value = (short)patternChars[(i + offset)*3+1];
          ok = (value >= 1 && value <= 12);
          break;

        case RESTYPE_YEAR:
          value = (short)patternChars[(i + offset)*3+1];
          ok = (value <= 99 || (value >= 1900 && value <= 9999));
          break;

        case RESTYPE_ERA_YEAR:
          ok = (patternChars[(i + offset)*3+1] >= 1);
          break;

        case RESTYPE_SECOND:
          ok = (patternChars[(i + offset)*3+1] <= 59 && patternChars[(i + offset)*3+2] <= 999);
          break;

        default:
          ok = true;
          break;
      }
      if(!ok)
        return 2;
    }

    return 0;
  }

  /**
   * Compares input codes from offset with localeIndexes[abbrevIndex], the char codes of one
   * keyword whose token code and value are kept in localeAbbreviations. Like matchChars, it
   * resumes at matchPos, returns 1 past the table end, when [0] is below matchPos or when its code
   * sorts above the input, and returns 2 on a mismatch. Returns 0 when every code of the keyword
   * matched, with matchPos equal to its length.
   */
  private short matchToken(NumberFormatTable table, TokenScanner scanner, int offset, int abbrevIndex)
  {
    if(abbrevIndex >= table.localeAbbreviations.length)
      return 1;

    char[] localeAbbreviation = table.localeAbbreviations[abbrevIndex];
    short[] localeIndex = table.localeIndexes[abbrevIndex];

    int firstMatched = localeAbbreviation[0];

    if(firstMatched < matchPos)
      return 1;

    // Input shorter than the keyword limits the comparison, and the final length check then
    // rejects the partial match.
    int len = scanner.limit - offset;
    if(localeIndex.length < len)
      len = localeIndex.length;

    if(matchPos < len)
    {
      int c1 = (localeIndex[matchPos] & 0xffff);

      int c2 = (scanner.codes[matchPos + offset] & 0xffff);

      int cmp = c1 - c2;
      if(cmp < 0)
        return 2;

      if(cmp > 0)
        return 1;

      matchPos++;

      while(matchPos < len)
      {
        if(localeIndex[matchPos] != scanner.codes[matchPos + offset])
        {
          return 2;
        }

        matchPos++;
      }
    }

    if(matchPos != localeIndex.length)
      return 2;

    return 0;
  }

  public boolean parse(CellContext cellContext, TokenScanner sc, short[] rank)
  {
    return parseWithFormat(cellContext, sc, rank, cellContext.getFormatter());
  }

  /**
   * Reads a date, a time or both from sc and fills the date and time fields; serial is not set. A
   * fixed numeric form is tried first, then a general match of tokens against table's patterns. On
   * success the whole input has been consumed, and rank[0] gets the result kind when rank is
   * given. On failure sc.pos goes back to where it was before leading spaces, though fields may
   * already have changed.
   */
  public boolean parseWithFormat(CellContext cellContext, TokenScanner sc, short[] rank, NumberFormatTable table)
  {
    CharTable2 cc = sc.classifier;

    int pos = sc.pos;

    sc.skipSpaces();
    if(sc.atEnd())
    {
      sc.pos = pos;
      return false;
    }

    int start = sc.pos;

    boolean success = false;
    boolean timeSuccess = false;
    boolean haveSeconds = false;
    boolean pmFound = false;
    boolean dayTime = false;
    boolean startsWithDigit = cc.isDigit(sc.codes[sc.pos]);
    if(startsWithDigit || table.hasAmPm)
    {
      short a16;
      short b16;
      short c16;
      // The fast path reads three numbers joined by the locale date separator, ordered by
      // table.dateOrder: 0 for month-day-year, 1 for day-month-year, 2 for year-month-day.
      if(startsWithDigit &&
         (a16 = sc.parseShort()) >= 0 &&
         sc.matchSymbol(table.dateSeparator) &&
         (b16 = sc.parseShort()) >= 0 &&
         sc.matchSymbol(table.dateSeparator) &&
         (c16 = sc.parseShort()) >= 0)
      {
        switch(table.dateOrder)
        {
          case 0:
            month = a16;day = b16;year = c16;
            break;
          case 1:
            day = a16;month = b16;year = c16;
            break;
          case 2:
            year = a16;month = b16;day = c16;
            break;
        }

        // Two-digit years pivot at 30: 30 to 99 give 1930 to 1999, and 0 to 29 give 2000 to 2029.
        if(year <= 99)
        {
          if(year >= 30)
            year = (short)(1900+year);
          else
            year = (short)(2000+year);
        }

        success = true;
        // Rejects impossible dates such as 2/30/2024; February 29 passes only in years that
        // isLeapYear accepts.
        if(year < 1900 || year > 9999 ||
           month < 1 || month > 12 ||
           day < 1 || (day > daysInMonthTable[month] &&
                       !(day == 29 && isLeapYear(year))))
        {
          success = false;
        }
      }

      if(success)
      {
        sc.skipSpaces();
      }
      else
      {
        sc.pos = start;
        day = 0;
        month = 0;
        year = 0;
      }

      // With hasAmPm the AM or PM symbol is looked for before the time; otherwise it is looked for
      // after the time.
      if(table.hasAmPm)
      {
        if(sc.matchSymbol(table.amSymbol))
        {
          sc.skipSpaces();
          dayTime = true;
        }
        else
        {
          if(sc.matchSymbol(table.pmSymbol))
          {
            sc.skipSpaces();
            pmFound = true;
            dayTime = true;
          }
        }
      }

      // A missing hour leaves a date-only result, but an hour without a valid minute after it
      // fails the date as well.
      hour = sc.parseShort();
      if(hour >= 0)
      {
        timeSuccess = hour <= 23 && sc.matchSymbol(table.timeSeparator) && (minute = sc.parseShort()) >= 0 && minute <= 59;

        if(timeSuccess)
        {
          second = 0;
          if((haveSeconds = sc.matchSymbol(table.timeSeparator)) == true)
          {
            timeSuccess = (second = sc.parseShort()) >= 0 && second <= 59;
          }

          if(timeSuccess)
          {
            millisecond = 0;
            sc.skipSpaces();

            if(!table.hasAmPm)
            {
              if(sc.matchSymbol(table.amSymbol))
              {
                sc.skipSpaces();
                dayTime = true;
              }
              else
              {
                if(sc.matchSymbol(table.pmSymbol))
                {
                  sc.skipSpaces();
                  pmFound = true;
                  dayTime = true;
                }
              }
            }

            // With AM or PM the hour must be 1 to 12: 12 AM becomes 0 and 2 PM becomes 14, while
            // hour12 keeps the typed value.
            if(dayTime)
            {
              timeSuccess = hour >= 1 && hour <= 12;

              if(pmFound)
              {
                hour12 = hour;
                if(hour != 12)
                  hour = (short)(hour + 12);
              }
              else
              {
                hour12 = hour;
                if(hour == 12)
                  hour = 0;
              }
            }
            else
            {
              hour12 = (short)(hour != 0 ? (hour <= 12 ? hour : hour - 12) : 12);
            }
          }
        }

        if(!timeSuccess)
          success = false;
      }

      if(!timeSuccess)
      {
        //eliminate time information
        millisecond = 0;
        second = 0;
        minute = 0;
        hour = 0;
      }

      // The whole input must be used. For example, with dateOrder 0, separators / and : and no
      // leading AM/PM, "3/14/2024 2:05 PM" gives month 3, day 14, year 2024, hour 14, minute 5 and
      // RESULT_DATE_TIME.
      if((success || timeSuccess) && sc.atEnd())
      {
        if(rank != null)
        {
          if(success)
          {
            if(timeSuccess)
              rank[0] = RESULT_DATE_TIME;
            else
              rank[0] = RESULT_DATE;
          }
          else if(dayTime)
          {
            if(haveSeconds)
              rank[0] = RESULT_TIME12_SECONDS;
            else
              rank[0] = RESULT_TIME12;
          }
          else
          {
            if(haveSeconds)
              rank[0] = RESULT_TIME_SECONDS;
            else
              rank[0] = RESULT_TIME;
          }
        }

        return true;
      }

      // Otherwise the general tokenizer reads the input again from start.
      sc.pos = start;
    }

    // The general path first turns the input into at most 32 tokens, each made of a code, a value
    // and a fraction.
    patternLength = 0;

    char lastCode = 0;

    while(sc.pos < sc.limit)
    {
      if(patternLength >= 32)
      {
        sc.pos = pos;
        return false;
      }

      short code = sc.codes[sc.pos];
      // Clearing the fraction slot means only seconds tokens carry milliseconds.
      patternChars[patternLength*3+2] = 0;
      if(cc.isDigit(code))
      {
        short value = sc.parseShort();

        if(value < 0)
        {
          sc.pos = pos;
          return false;
        }

        patternChars[patternLength*3+1] = (char)value;

        // A number right after an era keyword becomes an era year. A number after a time
        // separator, followed by the decimal symbol and a digit, becomes a seconds token with
        // milliseconds.
        if(lastCode == RESTYPE_ERA)
          lastCode = RESTYPE_ERA_YEAR;
        else if(lastCode == CCL_TIME &&
                sc.pos+1 < sc.limit && sc.codes[sc.pos] == table.decimalSymbol.index && cc.isDigit(sc.codes[sc.pos+1]))
        {
          ++sc.pos;       // eat .
          int before = sc.pos;
          value = sc.parseShort();
          if(value < 0 || sc.pos - before > 3)
          {
            sc.pos = pos;
            return false;
          }
          // normalized to ms
          switch(sc.pos - before)
          {
            // So ".5" gives 500 and ".25" gives 250, while three digits are kept as they are.
            case 1:
              value = (short)(value * 100);
              break;
            case 2:
              value = (short)(value * 10);
              break;
          }

          patternChars[patternLength*3+2] = (char)value;
          lastCode = RESTYPE_SECOND;// seconds with a fractional part
        }
        else
          lastCode = RESTYPE_NUMBER;
      }
      else if(code == table.dateSeparator.index || code == '-' || code == '/')
      {
        lastCode = CCL_DATE;
        ++sc.pos;
      }
      else if(code == table.timeSeparator.index || code == ':')
      {
        lastCode = CCL_TIME;
        ++sc.pos;
      }
      else if(code == ',')
      {
        lastCode = CCL_COMMA;
        ++sc.pos;
      }
      else if(code == '.')
      {
        lastCode = CCL_DECIMAL;
        ++sc.pos;
      }
      else
      {
        int keyword = -1;

        short keyCode = sc.codes[sc.pos];
        // characterTable maps the first char, or 256 for any char past 255, to the first keyword
        // entry to try. A negative entry means no keyword starts with that char, and the parse
        // fails.
        int startCode =
          table.characterTable[keyCode >= 0 && keyCode < 256 ? keyCode : 256];

        matchPos = 0;

        if(startCode-- < 0)
        {
          sc.pos = pos;
          return false;
        }

        // Scans the entries for the first full keyword match; reaching a stop result first fails
        // the parse.
        for(;;)
        {
          ++startCode;
          short matched = matchToken(table, sc, sc.pos, startCode);
          if(matched == 0)
            break;

          if(matched == 1)
          {
            sc.pos = pos;
            return false;
          }
        }

        // Keeps scanning for a later entry that matches more chars, so the longest keyword wins.
        int cmp = matchPos;

        short matched;

        int nextStartCode = startCode;

        while((matched = matchToken(table, sc, sc.pos, ++nextStartCode)) != 1)
        {
          if(matched == 0)
          {
            if(matchPos > cmp)
              startCode = nextStartCode;
          }
        }

        sc.pos = sc.pos + matchPos;

        // The keyword entry supplies the token value from [2] and the token code from [1].
        patternChars[patternLength*3+1] = table.localeAbbreviations[startCode][2];
        lastCode = table.localeAbbreviations[startCode][1];
      }

      patternChars[patternLength++*3] = lastCode;

      sc.skipSpaces();
    }

    boolean foundDate = false;
    boolean foundTime = false;
    boolean foundAMPM = false;
    boolean has12 = false;

    // These defaults fill parts that no pattern supplies. year -1 asks for the current year later,
    // and hour -1 marks that no hour was given.
    day = 1;
    month = 1;
    eraYear = -1;
    year = -1;
    short eraYearInfo = -1;
    hour = -1;
    millisecond = 0;
    second = 0;
    minute = 0;
    hour12 = 0;
    int nameIndex = 0;

    /* match the collected tokens against the locale patterns */
    for(int index = 0;index < patternLength;)
    {
      // A date group and a time group have both matched while tokens remain, so the input has too
      // many parts.
      if(foundDate && foundTime)
      {
        sc.pos = pos;
        return false;
      }

      matchPos = 0;
      nameIndex = -1;
      short status;

      // Finds the first locale pattern that matches the tokens at index; the next loop then takes
      // any later pattern that matches more tokens.
      for(;;)
      {
        ++nameIndex;
        status = matchChars(table, index, nameIndex);
        if(status == 0)
          break;

        if(status == 1)
        {
          sc.pos = pos;
          return false;
        }
      }

      int firstMatchPos = matchPos;
      int nextIndex = nameIndex;

      for(;;)
      {
        ++nextIndex;
        status = matchChars(table, index, nextIndex);
        if(status == 1)
          break;
        if(status == 0)
        {
          if(matchPos > firstMatchPos)
            nameIndex = nextIndex;
        }
      }

      char[] localeName = table.localeNames[nameIndex];

      // Copies token values into fields according to the slot codes of the chosen pattern.
      for(int i = matchPos;i-- > 0;)
      {
        switch(localeName[i + 2])
        {
          default:
            break;

          case RESTYPE_ERA:
            eraYearInfo = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_ERA_YEAR:
            eraYear = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_YEAR:
            year = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_MONTH:
          case RESTYPE_MONTH_NAME:
            month = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_DAY:
            day = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_HOUR24:
            hour = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_AMPM:
            foundAMPM = true;
            // A nonzero AM/PM keyword value makes the hour an afternoon hour further down.
            has12 = (patternChars[(i + index)*3+1] != '\0');
            break;

          case RESTYPE_MINUTE:
            minute = (short)patternChars[(i + index)*3+1];
            break;

          case RESTYPE_SECOND:
            second = (short)patternChars[(i + index)*3+1];
            millisecond = (short)patternChars[(i + index)*3+2];
            break;
        }
      }

      // The RESULT_HAS_DATE bit decides whether each pattern counts as a date group or a time
      // group.
      if((localeName[1]&RESULT_HAS_DATE) != 0)
        foundDate = true;
      else
        foundTime = true;

      index = index + matchPos;
    }

    // carry overflowing seconds and minutes into the next unit
    if(second >= 59 && second < 780 && minute <= 60)
    {
      short totalSeconds = second;
      short mins = (short)(totalSeconds/(short)60);
      second = (short)(totalSeconds%(short)60);
      minute += mins;
    }
    // Minutes of 59 or more move whole hours into hour when hour is at most 12; minute 75 with
    // hour 1 gives hour 2, minute 15.
    if(minute >= 59 && minute < 780 && hour <= 12)
    {
      short totalMinutes = minute;
      short hours = (short)(totalMinutes/(short)60);
      minute = (short)(totalMinutes%(short)60);
      hour += hours;
    }
    boolean matched = true;
    if(foundDate)
    {
      /* apply eraInfo */
      if(eraYearInfo >= 0) /* Japanese */
      {
        // Era years count from 1 at the era's base year, so era index 0 with era year 5 gives 1989
        // + 5 - 1 = 1993.
        year = (short)(eraYear + eraYearBases[eraYearInfo] - 1);
        matched &= (year >= 1900 && year <= 9999);
      }
      else if(year <= 99)
      {
        // With no year in the input, the current year is read through context.created, whose time
        // is overwritten.
        if(year == -1)
        {
          Date d = cellContext.created;
          long ms = System.currentTimeMillis();
          d.setTime(ms);
          year = (short)(1900 + d.getYear());
        }
        else if (year >= 30)
          year = (short)(1900+year);
        else
          year = (short)(2000+year);
      }
    }
    else
    {
      // Time-only results keep year, month and day at 0, which finalizeSerial treats as time only.
      year = 0;
      day = 0;
      month = 0;
    }

    if(matched && foundTime)
    {
      if(foundAMPM)
      {
        // AM/PM needs an hour of 1 to 12. has12 adds 12 except to 12, and without it 12 becomes 0.
        matched &= (hour >= 1 && hour <= 12);

        if(matched)
        {
          hour12 = hour;
          if(has12)
          {
            if(hour != 12)
              hour += 12;
          }
          else if(hour == 12)
            hour = 0;
        }
      }
      else
      {
        // Without AM/PM, a date with a time must include an hour. hour12 is hour mod 12 with 0
        // shown as 12, so 0 gives 12 and 15 gives 3.
        if(foundDate)
          matched &= (hour >= 0);
        short hourMod12 = (short)(hour%12);
        hour12 = (hourMod12 != 0 ? hourMod12 : 12);
      }

      // A time with no hour slot is taken as hour 0; the minute is limited to 59 only when an hour
      // exists.
      if(hour < 0)
      {
        hour = 0;
        hour12 = 0;
      }
      else
        matched &= (minute <= 59);
    }
    else
    {
      //eliminate time information
      millisecond = 0;
      second = 0;
      minute = 0;
      hour = 0;
      hour12 = 0;
    }

    if(matched)
    {
      if(rank != null)
      {
        // Rank comes from the last matched pattern unless both a date and a time were found.
        if(foundDate && foundTime)
          rank[0] = RESULT_DATE_TIME;
        else
          rank[0] = (short)(table.localeNames[nameIndex][1] & 0x7fff);
      }

      // For time-only input, month and day are 0 and daysInMonthTable[0] is 0, so this check
      // passes. February 29 needs a leap year.
      if(day <= daysInMonthTable[month] ||
         (day == 29 && (year < 0 || isLeapYear(year))))
      {
        return true;
      }
    }

    sc.pos = pos;
    return false;
  }


  //--------------------------------------------------------------------
  // Instance methods
  //--------------------------------------------------------------------

  public int dayOfYear()
  {
    // March 1 in a leap year gives 59 + 1 + 1 = 61.
    return cumulativeDaysTable[month-1] + day + (month > 2 && isLeapYear(year) ? 1 : 0);
  }

  public short getQuarterStartMonth()
  {
    return quarterStartMonth(quarter);
  }

  public int getTotalHours()
  {
    // Combines the whole days of serial with the hour field, so hour must come from an earlier
    // time decode.
    return (int)serial*24 + hour;
  }

  public int getTotalMinutes()
  {
    return getTotalHours()*60 + minute;
  }

  public double getTotalSeconds()
  {
    return getTotalMinutes()*60.0 + second;
  }

  public boolean isValidSerial()
  {
    return isSerialInRange(serial);
  }

  public boolean isValidTimeSerial()
  {
    return isTimeSerialInRange(serial);
  }

  public boolean isWeekend()
  {
    // Sunday or Saturday
    return weekday == 1 || weekday == 7;
  }

  /**
   * These overloads store newSerial first and then decode, passing n on as maxFracDigits.
   */
  public boolean decodeSerial(NumberFormatSpec fmt, double newSerial, int n)
  {
    serial = newSerial;
    return decodeDate(fmt, n);
  }

  public boolean decodeSerial(double newSerial, int n)
  {
    serial = newSerial;
    return decodeDate(null, n);
  }

  public boolean decodeTime(double newSerial, int n)
  {
    serial = newSerial;
    return decodeTime(n);
  }

  public boolean decodeDateTime(NumberFormatSpec fmt, double newSerial, int n)
  {
    serial = newSerial;
    return decodeDateTime(fmt, n);
  }

  public boolean decodeDateTime(double newSerial, int n)
  {
    serial = newSerial;
    return decodeDateTime(null, n);
  }

  /**
   * Only stores the values; serial changes only when recomputeSerial or finalizeSerial runs.
   */
  public void setDate(int monthNumber, int dayNumber, int yearNumber)
  {
    month = (short)monthNumber;
    day = (short)dayNumber;
    year = (short)yearNumber;
  }

  public void setTime(int hourNumber, int minuteNumber, int secondNumber, int ms)
  {
    hour = (short)hourNumber;
    minute = (short)minuteNumber;
    second = (short)secondNumber;
    millisecond = (short)ms;
  }

  //--------------------------------------------------------------------
  // Static methods
  //--------------------------------------------------------------------

  public static short normalizeYear(int year)
  {
    // Two-digit years always land in 1900 to 1999 here, unlike the pivot at 30 in parseWithFormat.
    if(year >= 0 && year <= 99)
      year = 1900+year;
    return (short)year;
  }

  public static short daysInMonth(int month, int year)
  {
    // month indexes the table directly, so it must be 1 to 12.
    return (short)(month == 2 && isLeapYear(year) ? 29 : daysInMonthTable[month]);
  }

  public static short quarterStartMonth(int q)
  {
    // Quarter 3 gives month 7.
    return (short)((q-1)*3 + 1);
  }

  /**
   * Unlike isSerialInRange, this rejects serial 0.
   */
  public static boolean isSerialValid(double v)
  {
    return v >= 1 && v < MAX_SERIAL;
  }

  public static boolean hasTimeFraction(double v)
  {
    // True when v is in range and has a nonzero fraction, so 2.5 passes and 2.0 does not.
    return isTimeSerialInRange(v) && Math.floor(v) < v;
  }

  private static boolean isLeapEra(int year)
  {
    // Takes a century number, not a year, and is true when that century's first year is leap: 20
    // for 2000, and 19 to match the 1900 rule in isLeapYear. 21 gives false because 2100 is not
    // leap.
    return (year % 4) == 0 || year == 19;
  }

  public static boolean isLeapYear(int year)
  {
    // Follows the Gregorian rule except that 1900 counts as leap, matching serial 60 as February
    // 29, 1900.
    return (year & 3) == 0 && (year % 100 != 0 || year % 400 == 0 || year == 1900);
  }

  public static boolean isSerialInRange(double v)
  {
    return v >= 0 && v < MAX_SERIAL;
  }

  public static boolean isTimeSerialInRange(double v)
  {
    return v >= 0 && v < MAX_SERIAL;
  }

  public static double toSerial(Calendar calendar)
  {
    // Reads the instant through scratchCalendar's default time zone, so the passed calendar's own
    // zone is not used.
    return fromMillis(calendar.getTimeInMillis());
  }

  /**
   * Builds a serial from epoch milliseconds using scratchCalendar's local fields and
   * finalizeSerial; local noon on January 1, 2000 gives 36526.5.
   */
  public static double fromMillis(long ms)
  {
    JapaneseDate dateInfo = scratch;
    Date d = scratchDate;
    d.setTime(ms);
    scratch.serial = 0;

    scratchCalendar.setTime(d);
    scratch.setDate(scratchCalendar.get(Calendar.MONTH)+1, scratchCalendar.get(Calendar.DAY_OF_MONTH), scratchCalendar.get(Calendar.YEAR));
    scratch.setTime(scratchCalendar.get(Calendar.HOUR_OF_DAY), scratchCalendar.get(Calendar.MINUTE), scratchCalendar.get(Calendar.SECOND), scratchCalendar.get(Calendar.MILLISECOND));

    // If finalizeSerial fails, setSerialFromTime still tries to add the time to whatever serial
    // holds.
    if(!scratch.finalizeSerial())
      scratch.setSerialFromTime(scratchCalendar.get(Calendar.MONTH) == Calendar.JANUARY && scratchCalendar.get(Calendar.DAY_OF_WEEK) == 0 && scratchCalendar.get(Calendar.YEAR) == 0);

    return scratch.serial;
  }
}
