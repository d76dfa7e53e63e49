package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.jni.NativeShort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class XSGMonthDay extends XSAnyAtomicType {
  // Constants
  static final int MONTH_OFFSET = 0;
  /**
   * These are indexes into m_offsets, stored as start/length pairs for month, day and timezone. A
   * timezone start of -1 means none.
   */
  static final int MONTH_LENGTH = 1;
  static final int DAY_OFFSET = 2;
  static final int DAY_LENGTH = 3;
  static final int TZ_OFFSET = 4;
  static final int TZ_LENGTH = 5;
  static final int OFFSETS_LENGTH = 6;
  
  // Fields
  private int[] m_offsets;
  
  /**
   * Valid only while true. parse, validate and the casts reset it, and ensureComparable refills
   * the fields.
   */
  private boolean m_comparable;
  private int m_month;
  private int m_day;  
  private int m_timeZone;  
  
  // Constants  
  private static final int MINIMUM_LENGTH = 7;
  
  // Ctors
  public XSGMonthDay() {}    
  
  public XSGMonthDay(char[] source, int offset, int length) { 
    super(source, offset, length);       
  }
  
  public XSGMonthDay(CharArrayReference charArrayReference) { 
    super(charArrayReference);      
  }
  
  protected XSGMonthDay(XSGMonthDay xsGMonthDay) {   
    super(xsGMonthDay); 
  }  
  
  // makeDirty
  protected void makeDirty() {
    super.makeDirty(); 
    // Clears the cached zone so that a stale value cannot make hasExplicitTimeZone report a
    // timezone before the next parse.
    m_timeZone = 0;
  }
  
  // toNativeBytes ()
  // returns a byte array containing, in order, the canonical native forms of:
  //  the short value for the month
  //  the short value for the day
  //  the short value for the timezone (in minutes)
  //  
  // Note: The timezone is being returned here as a signed value (the only signed
  // value in the mix).
  public byte[] toNativeBytes() { 
      try {
          // Make sure we are comparable and all numeric values are short.
          ensureComparable();
          
          // The short casts do not truncate: month is 1-12, day is 1-31, and the zone is a minute
          // offset well inside the short range.
          NativeShort month = new NativeShort((short) m_month);
          NativeShort day = new NativeShort((short) m_day);
          NativeShort tz  = new NativeShort((short) m_timeZone);
          
          ByteArrayOutputStream os = new ByteArrayOutputStream();
          os.write(month.getCanonicalForm());
          os.write(day.getCanonicalForm());
          os.write(tz.getCanonicalForm());
          
          os.flush();
          return os.toByteArray();
      }
      catch (IOException e) {
          // ByteArrayOutputStream only inherits the IOException from OutputStream.write(byte[]),
          // so this branch is not expected to run.
          assert false : "XSGMonthDay::toNativeBytes- Internal Error - Overflowed.";          
          return null;
      }
  }
  
  // hasExplicitTimeZone
  public final boolean hasExplicitTimeZone() {
    if (m_isDirty) {
      parse();
    }
    // A parsed timezone text or a nonzero computed offset both count as explicit.
    return m_offsets[TZ_OFFSET] != -1 || m_timeZone != 0;
  }
  
  // copyValue 
  public TypedValue copyValue(boolean deep) { 
    return new XSGMonthDay(this);
  }
  
  // compare
  public int compare(TypedValue typedValue) throws TLException {
    assert typedValue!=null: "XSGMonthDay::compare(): typedValue is null.";
    assert typedValue instanceof XSGMonthDay: "XSGMonthDay::compare(): typedValue not gMonthDay.";
    
    XSGMonthDay xsGMonthDay = (XSGMonthDay) typedValue;
  
    ensureComparable();
    xsGMonthDay.ensureComparable();
    
    boolean hasTimeZoneLeft = hasExplicitTimeZone();
    boolean hasTimeZoneRight = xsGMonthDay.hasExplicitTimeZone();
    if(hasTimeZoneLeft && hasTimeZoneRight) {
      //case of explicit time zone
      int month1 = m_month;
      int day1 = m_day;            
      int offset1;
      if (m_timeZone > 0) {
        // A positive zone puts local midnight on the previous UTC day, at minute 1440 - zone. For
        // example, --03-01+05:00 becomes (02, DAYS_PER_MONTH[1], 1140). Both sides are normalised
        // this way so that (month, day, minute) sort in UTC order.
        offset1 = 24 * 60 - m_timeZone;
        if (--day1 == 0) {
          if(--month1 == 0) {
            month1 = 12;
          }
          // DAYS_PER_MONTH is indexed by month number minus one, and month1 must be wrapped before this
          // lookup.
          day1 = DateHelper.DAYS_PER_MONTH[month1 - 1];
        } 
      }
      else {
        // A zero or negative zone keeps the same day, and local midnight falls at minute -zone.
        // For example, -05:00 gives 300.
        offset1 = -m_timeZone;
      }
      
      int month2 = xsGMonthDay.m_month;
      int day2 = xsGMonthDay.m_day;      
      int offset2;
      if (xsGMonthDay.m_timeZone > 0) {
        offset2 = 24 * 60 - xsGMonthDay.m_timeZone;
        if (--day2 == 0) {
          if(--month2 == 0) {
            month2 = 12;
          }
          day2 = DateHelper.DAYS_PER_MONTH[month2 - 1];
        }
      }
      else {
        offset2 = -xsGMonthDay.m_timeZone;
      }
      
      if(month1 < month2) return -1;
      if(month1 > month2) return 1;
      if(day1 < day2) return -1;
      if(day1 > day2) return 1;
      if(offset1 < offset2) return -1;
      if(offset1 > offset2) return 1;
      
      return 0;
    }
    else if (hasTimeZoneLeft) {
      //case of only one time zone
      int month1 = m_month;
      int day1 = m_day;      
      if (m_timeZone > 0) {
        if (--day1 == 0) {
          if(--month1 == 0) {
            month1 = 12;
          }
          day1 = DateHelper.DAYS_PER_MONTH[month1 - 1];
        }
      }      
      // A value without a timezone is treated as spanning from the day before its own day to that
      // day. Only a zoned value wholly outside that span has a determinate order.
      int month2High = xsGMonthDay.m_month;
      int month2Low = month2High;
      int day2High = xsGMonthDay.m_day;
      int day2Low = day2High - 1;      
      if (day2Low == 0) {
        if(--month2Low == 0) {
          month2Low = 12;
        }
        day2Low = DateHelper.DAYS_PER_MONTH[month2Low - 1];
      }
      
      if (month1 < month2Low || (month1 == month2Low && day1 < day2Low)) return -1;
      if (month1 > month2High || (month1 == month2High && day1 > day2High)) return 1;
      
      // The zoned value falls inside the unzoned value's span, so neither order holds.
      throw ValidityConstraint.nonDeterministicComparison(toString(), typedValue.toString());
    }
    else if(hasTimeZoneRight) {
      //case of only one time zone
      int month1 = xsGMonthDay.m_month;
      int day1 = xsGMonthDay.m_day;
      if (xsGMonthDay.m_timeZone > 0) {
        if (--day1 == 0) {
          if(--month1 == 0) {
            month1 = 12;
          }
          day1 = DateHelper.DAYS_PER_MONTH[month1 - 1];
        }
      }      
      int month2High = m_month;
      int month2Low = month2High;
      int day2High = m_day;
      int day2Low = day2High - 1;

      if (day2Low == 0) {
        if(--month2Low == 0) {
          month2Low = 12;
        }
        day2Low = DateHelper.DAYS_PER_MONTH[month2Low - 1];
      }
      
      if (month1 < month2Low || (month1 == month2Low && day1 < day2Low)) return 1;
      if (month1 > month2High || (month1 == month2High && day1 > day2High)) return -1;
      
      // Same span test as above with the sides swapped, and the result is still taken from this
      // object's point of view.
      throw ValidityConstraint.nonDeterministicComparison(toString(), typedValue.toString());
    }
    else {
      // No time zone involved in any of the supplies.
      int month = xsGMonthDay.m_month;
      int day = xsGMonthDay.m_day;

      if (m_month < month) {
        return -1;
      }
      if (m_month > month) {
        return 1;
      }
      if (m_day < day) {
        return -1;
      }
      if (m_day > day) {
        return 1;
      }
      
      return 0;
    }
  }
  
  // attach (calendar)
  public final void attach(final Calendar calendar) {
    if(calendar == null) {
      makeEmpty();
    }
    else {
      // Month, day and timezone are taken directly from the calendar.
      
      int timeZone = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;      
      // Seven characters for --mm-dd, plus 1 for 'Z' or 6 for +hh:mm.
      allocate(MINIMUM_LENGTH + (timeZone == 0 ? 1 : 6));
      
      m_day = calendar.get(Calendar.DAY_OF_MONTH);
      // Calendar.MONTH is zero-based.
      m_month = calendar.get(Calendar.MONTH) + 1;
      m_timeZone = timeZone;
      // The fields are set directly and the text is built below, so no parse is needed.
      m_isDirty = false;
      
      ensureOffsets();      
      char[] source = getArray();
      // Starts one before the buffer because every write pre-increments.
      int offset = getOffset() - 1;
      
      source[++offset] = '-';
      source[++offset] = '-';
      source[++offset] = (char) (m_month / 10 + '0');
      m_offsets[MONTH_OFFSET] = offset;
      m_offsets[MONTH_LENGTH] = 2;
      source[++offset] = (char) (m_month % 10 + '0');
      source[++offset] = '-';
      source[++offset] = (char) (m_day / 10 + '0');
      m_offsets[DAY_OFFSET] = offset;
      m_offsets[DAY_LENGTH] = 2;      
      source[++offset] = (char) (m_day % 10 + '0');
      // The timezone starts right after the day digits, whatever form it takes.
      m_offsets[TZ_OFFSET] = offset + 1;
            
      if(m_timeZone == 0) {
        source[++offset] = 'Z';
        m_offsets[TZ_LENGTH] = 1;
      }
      else {
        m_offsets[TZ_LENGTH] = 6;        
        boolean isNegative = m_timeZone < 0; 
        int timeZoneTemp = m_timeZone;
        if(isNegative) {
          timeZoneTemp = -timeZoneTemp;
        }        
        source[++offset] = isNegative ? '-' : '+';
        
        int tzHours = timeZoneTemp / 60;
        int tzMinutes = timeZoneTemp % 60;        
        m_source[++offset] = (char) (tzHours / 10 + '0');
        m_source[++offset] = (char) (tzHours % 10 + '0');
        m_source[++offset] = ':';
        m_source[++offset] = (char) (tzMinutes / 10 + '0');
        m_source[++offset] = (char) (tzMinutes % 10 + '0');
      }
    }
  }

  // Getter
  // gets the month value of the gMonthDay
  public final int getMonth() {
    if(m_isDirty) {
      parse();
    }
    return SimpleIntParser.parseInt(m_source, m_offsets[MONTH_OFFSET], m_offsets[MONTH_LENGTH]);
  }
  
  // gets the day value of the gMonthDay
  public final int getDay() {
    if(m_isDirty) {
      parse();
    }
    return SimpleIntParser.parseInt(m_source, m_offsets[DAY_OFFSET], m_offsets[DAY_LENGTH]);    
  }
  
  // gets the month value of the gMonthDay without loss of precision
  public final void getMonth(XSInteger month) {
    if(m_isDirty) {
      parse();
    }
    month.attach(m_source, m_offsets[MONTH_OFFSET], m_offsets[MONTH_LENGTH]);
  }
  
  // gets the day value of the gMonthDay without loss of precision
  public final void getDay(XSInteger day) {
    if(m_isDirty) {
      parse();
    }
    day.attach(m_source, m_offsets[DAY_OFFSET], m_offsets[DAY_LENGTH]);
  }
  
  // gets the timezone of this gMonthDay as a dayTimeDuration (empty if there is none)
  public final void getTimezone(XSDayTimeDuration timezone) {
    if (isEmpty()) {
      timezone.makeEmpty();
    }
    else if(hasExplicitTimeZone()) {
      DateHelper.attachTimezone(timezone, m_source, m_offsets[TZ_OFFSET]);
    }
    else {
      timezone.makeEmpty();
    }
  }
  
  // parse
  protected void parse() {
    // parse assumes text that has already been validated, with the fixed layout --mm-dd[tz]. Month
    // is at +2, day at +5, and anything from +7 on is the timezone.
    ensureOffsets();    
    
    int start = leftTrim();
    int end   = rightTrim() + 1;
    
    // Month Info
    m_offsets[MONTH_OFFSET] = start + 2;
    m_offsets[MONTH_LENGTH] = 2;
    
    // Day Info
    m_offsets[DAY_OFFSET] = start + 5;
    m_offsets[DAY_LENGTH] = 2;
    
    // Time Zone
    start += 7;
    if (start < end) {
      m_offsets[TZ_OFFSET] = start;
      m_offsets[TZ_LENGTH] = end - start;
    }
    else {
      m_offsets[TZ_OFFSET] = -1;
      m_offsets[TZ_LENGTH] = 0;
    }

    m_isDirty = false;
    // The numeric fields must be recomputed from the new offsets.
    m_comparable = false;
  }
  
  // validate
  public boolean validate() {
    // Assume things will go well, and be ready for non-comparable
    // mode.
    m_isDirty = false;
    // The value leaves the dirty state even when it is rejected, and the numeric fields are
    // rebuilt lazily.
    m_comparable = false;
    ensureOffsets();
    
    // The format is at least 7 characters long (--mm-dd).
    int start = leftTrim();
    if(start == -1) {
      return false;
    }
    int end = rightTrim() + 1;
    // The shortest accepted form is --mm-dd.
    if(end - start < MINIMUM_LENGTH) {
      return false;
    }

    // Now we must match --mm-dd(TimeZone)
    // Make sure we have the --
    if((m_source[start++]!='-') || (m_source[start++]!='-'))
    {
      return false;
    }
    // Now the month.  
    m_offsets[MONTH_OFFSET] = start;
    while(start < end && CharacterClasses.isDigit(m_source[start]))
    {
      start++;
    }
    
    // Exactly two digits are required
    if (start - m_offsets[MONTH_OFFSET] != 2)
    {
      return false;
    }
    m_offsets[MONTH_LENGTH] = 2;
    
    // Verify month value
    if (!DateHelper.validateMonth(m_source, m_offsets[MONTH_OFFSET], m_offsets[MONTH_LENGTH]))
    {
      return false;
    }
        
    if(m_source[start++]!='-')
    {
      return false;
    }
    
    m_offsets[DAY_OFFSET] = start;
    while(start < end && CharacterClasses.isDigit(m_source[start]))
    {
      start++;
    }

    // Exactly two digits are required
    if (start - m_offsets[DAY_OFFSET] != 2)
    {
      return false;
    }
    m_offsets[DAY_LENGTH] = 2;

    if (!DateHelper.validateDay(m_source, m_offsets[DAY_OFFSET], m_offsets[DAY_LENGTH],
                 m_offsets[MONTH_OFFSET], -1, 0))
    {
      return false;
    }
        
    // Get active time zone, if there is one...
    if(start < end)
    {
      // If there's more data, verify there's enough for a correct timezone
      if (DateHelper.validateTimeZone(m_source, start, end - start, m_offsets, TZ_OFFSET))
      {
        // If the timezone does not validate, start stays short of end and the final check fails.
        start += m_offsets[TZ_LENGTH];
      }
    }
    else
    {
      // This gMonthDay does not include a timezone.
      m_offsets[TZ_OFFSET] = -1;
      m_offsets[TZ_LENGTH] = 0;
    }
    
    // Valid only if all of the input was consumed.
    return (start == end); 
  }
  
  // castWithTimezone (source, offsets, tzOffset)
  private void castWithTimezone(char[] source, int[] offsets, int tzOffset)
  {
    int offset, dayLength, monthDayLength, tzLength;

    // The source offsets come in (offset, length) pairs:
    // [2] month start, [3] month length, [4] day start, [5] day length.
    offset = offsets[2];
    dayLength = offsets[5];
    monthDayLength = offsets[4] + dayLength - offset;
    // tzOffset indexes the source offsets, and the timezone length sits in the next slot.
    tzLength = (tzOffset == -1) ? 0 : offsets[tzOffset + 1];
    
    // "--" prefix followed by the month/day and the optional timezone
    allocate(2 + monthDayLength + tzLength);
    m_source[m_offset] = m_source[m_offset + 1] = '-';

    // now copy the Month/Day
    int monthOffset = 2 + m_offset;
    System.arraycopy(source, offset, m_source, monthOffset, monthDayLength);

    // adjust the other fields..
    m_offsets[MONTH_OFFSET] = monthOffset;
    m_offsets[MONTH_LENGTH] = offsets[3];

    // Keeps the day's distance from the month as it was in the source.
    m_offsets[DAY_OFFSET] = monthOffset + (offsets[4] - offsets[2]);
    m_offsets[DAY_LENGTH] = offsets[5];
    
    if (tzOffset == -1) {
      m_offsets[TZ_OFFSET] = -1;
      m_offsets[TZ_LENGTH] = 0;
    }
    else 
    {
      offset = monthOffset + monthDayLength;
      System.arraycopy(source, offsets[tzOffset], m_source, offset, tzLength);

      m_offsets[TZ_OFFSET] = offset;
      m_offsets[TZ_LENGTH] = tzLength;
    }

    m_isDirty = false;
    m_comparable = false;
  }
  
  // initialize
  protected void initialize() {
    // 25 is the id that castFrom treats as gMonthDay.
    m_typeId = 25;
  }
  
  // castAttach (typedValue, fastmode)
  protected void castAttach(AbstractTypedValue typedValue, boolean fastMode) { 
    super.castAttach(typedValue, fastMode);
    
    // Offsets and parsed values are only copied when the source is already parsed.
    if (!m_isDirty && !isEmpty()) {
      XSGMonthDay gMonthDay = (XSGMonthDay) typedValue;
      ensureOffsets();      
            
      // The offsets refer to the source's buffer and must be shifted onto this one.
      int delta = m_offset - gMonthDay.m_offset;
      m_offsets[MONTH_OFFSET] = gMonthDay.m_offsets[MONTH_OFFSET] + delta;
      m_offsets[MONTH_LENGTH] = gMonthDay.m_offsets[MONTH_LENGTH];
      
      m_offsets[DAY_OFFSET] = gMonthDay.m_offsets[DAY_OFFSET] + delta ;
      m_offsets[DAY_LENGTH] = gMonthDay.m_offsets[DAY_LENGTH];
      
      // This start can be -1 when there is no timezone, unlike the month and day starts.
      m_offsets[TZ_OFFSET]  = check(gMonthDay.m_offsets[TZ_OFFSET], delta);
      m_offsets[TZ_LENGTH] = gMonthDay.m_offsets[TZ_LENGTH];
      
      m_comparable = gMonthDay.m_comparable;      
      m_month = gMonthDay.m_month;
      m_day = gMonthDay.m_day;      
      m_timeZone = gMonthDay.m_timeZone;
    }
  }
  
  // castFrom (typedValue)
  public void castFrom(TypedValue typedValue) throws TLException {
    ensureOffsets();    
    int typeId = typedValue.getTypeId();
    
    switch(typeId) {
      // string-like types are re-parsed from their lexical form
      case 1:
      case 2:
      case 4:
      case 20:
      case 21:
      case 29:
      case 30:
      case 31:
      case 34:
      case 36:
      case 37:
      case 39:
      case 40:
      case 43:
      case 48:
      case 50:
      case 57:
      case 58: {
        // Only the text is attached. The dirty value is then checked by validate() below.
        attach(typedValue.getArray(), typedValue.getOffset(), typedValue.getLength());
        break;
      }
      case 14: {
        XSDate xsDate = (XSDate) typedValue;
        if (xsDate.m_isDirty) {
          xsDate.parse();
        }
        
        // In an XSDate the timezone start is slot 6; in an XSDateTime it is slot 14.
        if(xsDate.m_offsets[6] == -1) {
          castWithTimezone(xsDate.m_source, xsDate.m_offsets, -1);
        }
        else {
          castWithTimezone(xsDate.m_source, xsDate.m_offsets, 6);          
        }
        break;
      }
      case 15: {
        XSDateTime xsDateTime = (XSDateTime) typedValue;
        if (xsDateTime.m_isDirty) {
          xsDateTime.parse();
        }
        
        if(xsDateTime.m_offsets[14] == -1) {
          castWithTimezone(xsDateTime.m_source, xsDateTime.m_offsets, -1);
        }
        else {
          castWithTimezone(xsDateTime.m_source, xsDateTime.m_offsets, 14);          
        }
        break;
      }
      case 25: {
        XSGMonthDay gMonthDay = (XSGMonthDay) typedValue;
        if (gMonthDay.m_isDirty) {
          gMonthDay.parse();
        }
        // A gMonthDay source is copied directly, which requires it to be parsed first.
        castAttach(gMonthDay, false);
        break;
      }
      default: {
        illegalCast(typedValue);
        break;
      }
    }
  
    if(!isEmpty()) {
      // Only text-attached values are still dirty here. The date, dateTime and gMonthDay paths
      // produce values that are already parsed.
      if (m_isDirty && !validate()) {
        invalidCast(typedValue);
      }  
      validateExtended();
    }
  }

  // month in the high bits, day in the low bits
  public final int hashCode() {
    // The timezone is ignored, so values differing only in zone share a hash. For example, --12-25
    // gives (12 << 16) | 25 = 786457.
    return (getMonth() << 16) | (getDay());
  }
  
  /**
   * Unlike compare, this never throws. Equal zones compare by month and day alone. Different zones
   * use the UTC normalisation above, even when one side has no timezone text.
   */
  public final int safeCompare(XSGMonthDay xsGMonthDay) {
    ensureComparable();
    xsGMonthDay.ensureComparable();
    
    if (m_timeZone != xsGMonthDay.m_timeZone) {
      //case of differing time zones
      int month1 = m_month;
      int day1 = m_day;
      int offset1 = 0;
            
      if (m_timeZone > 0) {
        offset1 = 24 * 60 - m_timeZone;
        if (--day1 == 0) {
          if(--month1 == 0) {
            month1 = 12;
          }
          day1 = DateHelper.DAYS_PER_MONTH[month1 - 1];
        }
      }
      else {
        offset1 = -m_timeZone;
      }
      
      int month2 = xsGMonthDay.m_month;
      int day2 = xsGMonthDay.m_day;      
      int offset2 = 0;
      if (xsGMonthDay.m_timeZone > 0) {
        offset2 = 24 * 60 - xsGMonthDay.m_timeZone;
        if (--day2 == 0) {
          if(--month2 == 0) {
            month2 = 12;
          }
          day2 = DateHelper.DAYS_PER_MONTH[month2 - 1];
        }
      }
      else {
        offset2 = -xsGMonthDay.m_timeZone;
      }
      
      if(month1 < month2) return -1;
      if(month1 > month2) return 1;
      if(day1 < day2) return -1;
      if(day1 > day2) return 1;      
      if(offset1 < offset2) return -1;
      if(offset1 > offset2) return 1;
      
      return 0;
    }
    else {    
      int month = xsGMonthDay.m_month;
      int day = xsGMonthDay.m_day;
      
      if(m_month < month) return -1;
      if(m_month > month) return 1;
      if(m_day < day) return -1;
      if(m_day > day) return 1;
      return 0;
    }
  }
  
  // getCalendar returns a calendar which always exists
  public final GregorianCalendar getCalendar() {
    ensureComparable();
    int zoneOffset = -1;
    if(m_offsets[TZ_OFFSET] != -1) {
      zoneOffset = m_timeZone * 60000;
    }
    // zoneOffset stays -1 when there is no timezone text.
    GregorianCalendar ret = XSGDay.getMidnight(zoneOffset);
    // --02-29 needs a leap year, or setting the day would roll over into March. The search starts
    // at the calendar's own year and moves forward.
    if (m_month == 2 && m_day == 29) {
      // Get a leap year that will work...
      int yearToUse = ret.get(Calendar.YEAR) - 1;
      do
      {
          yearToUse++;
      }
      while (!DateHelper.isLeapViaPopeGregory(yearToUse));
      
      // Finally, set the year
      ret.set(Calendar.YEAR, yearToUse);
    }
    ret.set(Calendar.MONTH, m_month - 1);
    ret.set(Calendar.DAY_OF_MONTH, m_day);
    if(m_offsets[TZ_OFFSET] != -1) {
      // ZONE_OFFSET is in milliseconds, while m_timeZone is in minutes.
      ret.set(Calendar.ZONE_OFFSET, m_timeZone * 60000);
    }
    return ret;
  }

  // ensureComparable ()
  private void ensureComparable() {
    if(m_isDirty) {
      parse();
    }
    if(!m_comparable) {
      int offset = m_offsets[MONTH_OFFSET];
      // Two validated digit characters form the number. For example, '0','7' gives 0*10 + 7 = 7.
      m_month = (m_source[offset++] - '0') * 10 + (m_source[offset] - '0');
      
      offset = m_offsets[DAY_OFFSET];
      m_day = (m_source[offset++] - '0') * 10 + (m_source[offset] - '0');      
      
      m_timeZone = DateHelper.getTimezoneOffset(m_source, m_offsets[TZ_OFFSET]);
      m_comparable  = true;
    }
  }
  
  // ensureOffsets ()
  protected void ensureOffsets() {
    if (m_offsets == null) {
      m_offsets = new int[OFFSETS_LENGTH];
    }
  }  
}
