/*
 * Holds a date and time packed into one long, built either from separate fields or from a serial
 * number through packFromDouble. The packed long is the sort key. toSerial turns it back into a
 * serial day number for getNumber and writeTo, and the static field getters unpack it into a
 * Calendar. Type code 5 sets it apart from the other Value types.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.CellContext;
import com.mirafen.core.CellValue;
import com.mirafen.core.Copyable;
import com.mirafen.core.EvalContext;
import com.mirafen.core.JapaneseDate;
import com.mirafen.core.TextBuffer;
import com.mirafen.core.CellSink;

import java.util.Calendar;

public class DateTimeValue extends Value implements DateValue {

  /* bits 48-62 - year
     bits 32-47 - month
     bits 24-31 - day
     bits 16-23 - hours
     bits 8-15  - minutes
     bits 0-7   - seconds
  */
  private transient long packed;

  /**
   * Packs the fields in the layout described above. Hour 10, minute 30, second 45 and day 15 give
   * 45 + 30·256 + 10·65536 + 15·2^24 = 252321325 in the low 32 bits. month + (year << 16) fills
   * the high 32 bits, which assumes a year below 32768 so the int shift cannot overflow.
   */
  DateTimeValue( int year, int month, int day, int hour, int min, int sec ) {
    packed = sec + ( min << 8 ) + ( hour << 16 ) + ( day << 24 ) + ((long) ( month + ( year << 16 )) << 32 );
  }

  @Override
  public Copyable createInstance( EvalContext context ) {
    // Unpacks each field and rebuilds through the constructor. (int) packed >> 24 sign-extends, so
    // the & 0xff masks are what keep a single byte.
    return new DateTimeValue( (int) ( packed >> 48 ) & 0xffff,
                              (int) ( packed >> 32 ) & 0xffff,
                              (int) packed >> 24 & 0xff,
                              (int) packed >> 16 & 0xff,
                              (int) packed >> 8 & 0xff,
                              (int) packed & 0xff );
  }

  protected static Object pack( int year, int month, int day, int hour, int min, int sec ) {
    return new Long( sec + ( min << 8 ) + ( hour << 16 ) + ( day << 24 ) + ((long) ( month + ( year << 16 )) << 32 ));
  }

  @Override
  protected Object asObject() {
    return new Long( packed );
  }

  /**
   * Any value that is not a DateTimeValue ranks below this one. Otherwise the sign of the packed
   * difference decides, which follows time order because the fields are packed from year at the
   * top down to second at the bottom.
   */
  @Override
  public int compare( CellSink other ) {
    if( !( other instanceof DateTimeValue ))
      return 1;
    DateTimeValue that = (DateTimeValue) other;
    long lPacked = packed - that.packed;
    return (( lPacked != 0 ) ? (( lPacked <= 0 ) ? -1: 1) : 0 );
  }

  @Override
  protected boolean isBlank() {
    return true;
  }

  @Override
  protected double getNumber() {
    return toSerial( packed );
  }

  /**
   * decodeDateTime fills the JapaneseDate fields from the serial number, and those fields are then
   * packed in the same layout the constructor uses.
   */
  protected static long packFromDouble( CellContext cellContext, double d ) {
    JapaneseDate date = new JapaneseDate( d );
    date.decodeDateTime( cellContext.getSettings(), d, 3 );
    return date.second + ( date.minute << 8 ) + ( date.hour << 16 ) + ( date.day << 24 ) + ((long) ( date.month + ( date.year << 16 )) << 32 );
  }
  
  /**
   * Days before each month in a non-leap year, indexed by month - 1; the final entry, 365, is a
   * whole year.
   */
  private static final short daysBeforeMonth[] =
  {
  	0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365
  };

  // converts the packed date and time to a serial day number counted from 1900
  protected static double toSerial(long packed) {
  	// A zero packed value returns serial 0 at once, because its month of 0 would index
  	// daysBeforeMonth at -1. Any other value needs a month from 1 to 13 to stay inside the table.
  	if (packed == 0) return 0;
  	int year =  (int)((packed >> 48) & 0xFFFF);
  	int month = (int)((packed >> 32) & 0xFFFF);
  	// For year 2000 the year terms give 100·365 + 103/4 = 36500 + 25. Month 1 adds 0 and day 1
  	// adds 1, for 36526, and a time of 12:00:00 adds 43200/86400 = 0.5. The century term applies
  	// only after 2001; for 2101 it subtracts 100/100 - 100/400 = 1.
  	return
  		(year - 1900) * 365
  		+ (year - 1897) / 4
  		- (year <= 2001 ? 0 : (year - 2001) / 100 - (year - 2001) / 400)
  		+ daysBeforeMonth[month - 1]
  		+ (JapaneseDate.isLeapYear( year ) && month > 2 ? 1 : 0)
  		+ (((int) (packed >> 24)) & 0xFF)
  		+ ((((int)(packed >> 16)&0xFF)*60.0 + ((int)(packed >> 8)&0xFF))*60.0+(packed&0xFF))
  		/ (24*60*60);
  }
  
  @Override
  protected TextBuffer formatText( CellContext cellContext ) {
    return null;
  }

  protected long getPacked() {
    return packed;
  }

  @Override
  protected void writeTo( CellValue out ) {
    out.setNumber( getNumber() );
  }

  @Override
  protected int getTypeCode() {
    return 5;
  }

  @Override
  protected int compareWith( CellContext cellContext, Value s, boolean strict, boolean reverse) {
    DateTimeValue that = (DateTimeValue) s;
    return (( packed != that.packed ) ? (( packed <= that.packed ) ? -1 : 1 ) : 0 );
  }

  Calendar getCalendar() {
    return toCalendar( packed );
  }

  static Calendar toCalendar( long packed ) {
    // The calendar starts at the current time in the default time zone. set leaves the millisecond
    // field untouched, so it is cleared after.
    Calendar cal = Calendar.getInstance();
    // Calendar months are zero-based, hence getMonth - 1.
    cal.set( getYear( packed ), getMonth( packed ) - 1, getDay( packed ), getHour( packed ), getMinute( packed ), getSecond( packed ));
    cal.set( Calendar.MILLISECOND, 0 );
    return cal;
  }

  static short getYear( long packed ) {
    // The mask drops bit 63, so only the 15 year bits at 48-62 are left.
    return (short) (( packed & 0x7fff000000000000L ) >> 48 );
  }

  static short getMonth( long packed ) {
    return (short) (( packed & 0xff00000000L ) >> 32 );
  }

  static short getDay( long packed ) {
    return (short) (( packed & 0xff000000L ) >> 24 );
  }

  static short getHour( long packed ) {
    return (short) (( packed & 0xff0000L ) >> 16 );
  }

  static short getMinute( long packed ) {
    return (short) (( packed & 0xff00L ) >> 8 );
  }

  static short getSecond( long packed ) {
    return (short) ( packed & 0xffL );
  }
 
 }
