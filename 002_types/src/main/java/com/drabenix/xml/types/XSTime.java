/*
 * Represents an XML Schema time value held as characters in the inherited buffer, with an offsets
 * table that locates the hour, minute, second, fractional seconds and timezone. A value is filled
 * either by attaching text, which validate() checks and parse() decodes lazily whenever m_isDirty
 * is set, or by the attach overloads, which write canonical hh:mm:ss[.fff][zone] text and set the
 * numeric fields directly. The fields m_hour, m_minute, m_second, m_millis, m_timeZone (in
 * minutes) and the cached m_time all derive from that text, so readers call parse() or
 * ensureComparable() first. compare() orders values in UTC and throws when a zoned and an unzoned
 * value cannot be ordered within the 14-hour zone range, while safeCompare() has no such case and
 * never throws.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class XSTime
    extends XSAnyAtomicType {

  /**
   * Template for parse(), as an offset and a length per component. The offsets are relative to the
   * trimmed start, so hh, mm and ss are expected at 0, 3 and 6 with two digits each, and the
   * fraction entries start out absent.
   */
  private static final int[] OFFSETS_TIME =
      new int[] { 0, 2, 3, 2, 6, 2, -1, -1, -1, 0 };

  /**
   * Indices into m_offsets and OFFSETS_TIME: each component has an offset slot followed by its
   * length slot, and get() reads entries by these indices.
   */
  public static final int HOUR_OFFSET = 0;
  public static final int HOUR_LENGTH = 1;
  public static final int MINUTE_OFFSET = 2;
  public static final int MINUTE_LENGTH = 3;
  public static final int SECOND_OFFSET = 4;
  public static final int SECOND_LENGTH = 5;
  public static final int MILLISECOND_OFFSET = 6;
  public static final int MILLISECOND_LENGTH = 7;
  public static final int TZ_OFFSET = 8;
  public static final int TZ_LENGTH = 9;
  private static final int OFFSETS_LENGTH = 10;

  /**
   * Hour digits that replace an hour of 24 in inCanonicalForm().
   */
  private static final char[] MIDNIGHT = "00".toCharArray();

  /**
   * Absolute positions and lengths in the source buffer, indexed by the constants above.
   * MILLISECOND_OFFSET and TZ_OFFSET hold -1 when that part is absent. The table is allocated
   * lazily by ensureOffsets(), parse(), validate() or castFrom().
   */
  protected int[] m_offsets;

  protected int m_hour;
  protected int m_minute;
  protected int m_second;
  protected int m_millis;
  /**
   * Timezone offset in minutes, positive east of UTC, so subtracting it from local time gives UTC.
   * It is 0 both for 'Z' and for no zone.
   */
  protected int m_timeZone;
  /**
   * Cached milliseconds since midnight UTC from getTime(boolean). A value of 0 means it must be
   * recomputed, and validate() and makeDirty() reset it.
   */
  protected long m_time;

  /**
   * Largest zone offset in seconds, 14 hours. compare() uses it as the window within which an
   * unzoned time may fall.
   */
  private static final int MAXIMUM_TIMEZONE_OFFSET = 50400;

  /**
   * Scale for a fraction of one or two digits read by getMilliseconds(), indexed by digit count:
   * one digit is multiplied by 100, two digits by 10.
   */
  private static final int MULTIPLIER[] = { 0, 100, 10 };

  public XSTime() {
  }

  public XSTime(char[] source, int offset, int length) {
    super(source, offset, length);
  }

  public XSTime(CharArrayReference charArrayReference) {
    super(charArrayReference);
  }

  /**
   * Attaches the whole string as the lexical value, which is not parsed until a reader needs it.
   */
  protected XSTime(String lexical) {
    attach(lexical.toCharArray(), 0, lexical.length());
  }

  /**
   * Copy constructor behind copyValue(). The offsets array gets its own copy, so later edits to
   * either value's table don't reach the other, and the decoded fields are taken over as they are.
   */
  protected XSTime(XSTime xsTime, boolean deep) {
    super(xsTime, deep);
    if (xsTime.m_offsets != null) {
      m_offsets = new int[xsTime.m_offsets.length];
      System.arraycopy(xsTime.m_offsets, 0, m_offsets, 0, m_offsets.length);
    }
    m_hour = xsTime.m_hour;
    m_minute = xsTime.m_minute;
    m_second = xsTime.m_second;
    m_millis = xsTime.m_millis;
    m_timeZone = xsTime.m_timeZone;
    m_time = xsTime.m_time;
  }

  /**
   * Parses first when needed. A zone counts as explicit when zone text was found, or when
   * m_timeZone holds a nonzero value set by an attach overload.
   */
  public final boolean hasExplicitTimeZone() {
    if (m_isDirty) {
      parse();
    }
    return m_offsets[TZ_OFFSET] != -1 || m_timeZone != 0;
  }

  public TypedValue copyValue(boolean deep) {
    return new XSTime(this, deep);
  }

  /**
   * IMPORTANT: the values attached to the typed values used for comparison must
   * be valid.
   * @param typedValue the time to compare with
   * @return int
   * @throws TLException
   */
  public int compare(TypedValue typedValue) throws TLException {

    // Returns -1, 0 or 1 in UTC order. Three cases are handled: equal zone minutes, a zoned value
    // against one with no explicit zone (either way round), and anything else, which is compared
    // after shifting both values to UTC.
    assert (typedValue != null) : "XSTime::compare(): typedValue is null.";
    assert (typedValue instanceof XSTime) : "XSTime::compare(): typedValue is not a date";

    int thisHour, thisMinute;

    XSTime date = (XSTime) typedValue;

    ensureComparable();
    date.ensureComparable();

    thisHour = m_hour;
    thisMinute = m_minute;

    int dateHour = date.m_hour;
    int dateMinute = date.m_minute;

    boolean sameTimezone;

    // Equal m_timeZone values take this branch, including a pair where one value has 'Z' and the
    // other has no zone, since both hold 0. Shifting both by the same number of minutes keeps
    // their order, so the fields are compared from the hour down to the fraction.
    if ( (sameTimezone = (m_timeZone == date.m_timeZone))) {

      if (m_timeZone != 0) {
        int totalMinutes = thisHour * 60 + thisMinute - m_timeZone;
        thisHour = totalMinutes / 60;
        thisMinute = totalMinutes % 60;
      }

      if (date.m_timeZone != 0) {
        int totalMinutes = dateHour * 60 + dateMinute - date.m_timeZone;
        dateHour = totalMinutes / 60;
        dateMinute = totalMinutes % 60;
      }
    }

    if (sameTimezone) {
      if (thisHour < dateHour) {
        return -1;
      }
      if (thisHour > dateHour) {
        return 1;
      }
      if (thisMinute < dateMinute) {
        return -1;
      }
      if (thisMinute > dateMinute) {
        return 1;
      }
      if (m_second < date.m_second) {
        return -1;
      }
      if (m_second > date.m_second) {
        return 1;
      }
      // Ties on whole seconds are settled from the fraction characters, passed as offset and
      // length, with -1 when a fraction is absent.
      return DateHelper.compareMilliseconds(m_source,
                                            m_offsets[MILLISECOND_OFFSET],
                                            m_offsets[MILLISECOND_LENGTH],
                                            date.m_source,
                                            date.m_offsets[MILLISECOND_OFFSET],
                                            date.m_offsets[MILLISECOND_LENGTH]);
    }
    else if (m_timeZone != 0 && !date.hasExplicitTimeZone()) {
      // This value has a nonzero zone and the other has none, so the other may lie anywhere within
      // 14 hours of its local time, and this value's UTC seconds are tested against that window.
      // Example: 01:00:00+05:00 gives 3600 - 18000 = -14400; against 23:00:00 the window starts at
      // 82800 - 50400 = 32400, so the result is -1.
      int nbSecondsDateMin = m_hour * 60 * 60;
      nbSecondsDateMin += m_minute * 60;
      nbSecondsDateMin += m_second;
      // this time in seconds, shifted by its timezone
      nbSecondsDateMin -= m_timeZone * 60;

      int nbSecondsDateMax = date.m_hour * 60 * 60;
      nbSecondsDateMax += date.m_minute * 60;
      nbSecondsDateMax += date.m_second;

      int nbSecondsMin = nbSecondsDateMax - 50400;
      int nbSecondsMax = nbSecondsDateMax + 50400;

      // Outside the window the order is fixed. Strictly inside it, both orders are possible and
      // the method throws below.
      if (nbSecondsDateMin < nbSecondsMin) {
        return -1;
      }
      if (nbSecondsDateMin > nbSecondsMax) {
        return 1;
      }
      // On an edge of the window only the fraction decides. Example: 10:00:00+02:00 gives 28800,
      // and 22:00:00 gives a window starting at 79200 - 50400 = 28800. With no fraction on either
      // side the loop does not run and 0 is returned.
      if (nbSecondsDateMin == nbSecondsMin
          || nbSecondsDateMin == nbSecondsMax) {
        // check milliseconds precision
        boolean hasDateExplicitMillisecond, hasDateExplicitPrecision;
        hasDateExplicitMillisecond =
            m_offsets[MILLISECOND_OFFSET] != -1;
        hasDateExplicitPrecision = date.m_offsets[MILLISECOND_OFFSET] != -1;

        int lowerOffset = m_offsets[MILLISECOND_OFFSET];
        // A missing fraction gets length -1, and the shorter fraction is padded with '0', so .5
        // and .50 compare equal digit by digit.
        int lowerLength = hasDateExplicitMillisecond ?  m_offsets[MILLISECOND_LENGTH] : -1;
        int greaterOffset = date.m_offsets[MILLISECOND_OFFSET];
        int greaterLength = hasDateExplicitPrecision ?  date.m_offsets[MILLISECOND_LENGTH] : -1;

        int higherLength = lowerLength > greaterLength ? lowerLength : greaterLength;
        for (int i = 0; i < higherLength; i++) {
          char lowerChar, greaterChar;

          if (i < lowerLength) {
            lowerChar = m_source[i + lowerOffset];
          }
          else {
            lowerChar = '0';
          }

          if (i < greaterLength) {
            greaterChar = date.m_source[i + greaterOffset];
          }
          else {
            greaterChar = '0';
          }

          // A smaller fraction puts this value just below an edge. Below the lower edge it lies
          // outside the window and is less. Below the upper edge it lies inside, so the order is
          // indeterminate.
          if (lowerChar < greaterChar) {
            if (nbSecondsDateMin == nbSecondsMax) {
              throw ValidityConstraint.nonDeterministicComparison(toString(),
                  date.toString());
            }
            return -1;
          }
          else if (lowerChar > greaterChar) {
            // A larger fraction lies inside the window at the lower edge, so it throws. At the
            // upper edge it lies outside, hence greater.
            if (nbSecondsDateMin == nbSecondsMin) {
              throw ValidityConstraint.nonDeterministicComparison(toString(),
                  date.toString());
            }
            return 1;
          }
        }
        return 0;
      }
      // within the timezone range: the order is indeterminate
      throw ValidityConstraint.nonDeterministicComparison(toString(),
          date.toString());
    }
    else if (!hasExplicitTimeZone() && date.m_timeZone != 0) {
      // Mirror case: this value has no explicit zone and the other has a nonzero one, so the
      // 14-hour window is built around this value's local seconds and the other's UTC seconds are
      // tested against it. Example: 12:00:00 against 09:00:00+05:00 tests 32400 - 18000 = 14400
      // against 43200 ± 50400, which is inside, so it throws.
      int nbSecondsDatemax = m_hour * 60 * 60;
      nbSecondsDatemax += m_minute * 60;
      nbSecondsDatemax += m_second;
      // the other time in seconds, shifted by its timezone
      int nbSecondsDatemin = date.m_hour * 60 * 60;
      nbSecondsDatemin += date.m_minute * 60;
      nbSecondsDatemin += date.m_second;
      nbSecondsDatemin -= date.m_timeZone * 60;

      int nbSecondsMin = nbSecondsDatemax - MAXIMUM_TIMEZONE_OFFSET;
      int nbSecondsMax = nbSecondsDatemax + MAXIMUM_TIMEZONE_OFFSET;

      if (nbSecondsMax < nbSecondsDatemin) {
        return -1;
      }
      if (nbSecondsMin > nbSecondsDatemin) {
        return 1;
      }
      if (nbSecondsMin == nbSecondsDatemin
          || nbSecondsMax == nbSecondsDatemin) {
        // check milliseconds precision
        int lowerOffset = m_offsets[MILLISECOND_OFFSET];
        // Unlike the branch above, the raw lengths are used. parse() leaves these at -1 when there
        // is no fraction, so the loop is skipped in that case too.
        int lowerLength = m_offsets[MILLISECOND_LENGTH];
        int greaterOffset = date.m_offsets[MILLISECOND_OFFSET];
        int greaterLength = date.m_offsets[MILLISECOND_LENGTH];

        int higherLength = lowerLength > greaterLength ? lowerLength : greaterLength;
        for (int i = 0; i < higherLength; i++) {
          char lowerChar, greaterChar;

          if (i < lowerLength) {
            lowerChar = m_source[i + lowerOffset];
          }
          else {
            lowerChar = '0';
          }

          if (i < greaterLength) {
            greaterChar = date.m_source[i + greaterOffset];
          }
          else {
            greaterChar = '0';
          }

          // When this fraction is smaller at the lower edge, the other lies inside the window,
          // hence indeterminate. At the upper edge, this value's latest possible time is still
          // earlier than the other, hence -1.
          if (lowerChar < greaterChar) {
            if (nbSecondsMin == nbSecondsDatemin) {
              throw ValidityConstraint.nonDeterministicComparison(toString(),
                  date.toString());
            }
            return -1;
          }
          else if (lowerChar > greaterChar) {
            // A larger fraction on this side is the mirror case. At the upper edge the other falls
            // inside the window, so it throws. At the lower edge this value's earliest possible
            // time is already later, hence 1.
            if (nbSecondsMax == nbSecondsDatemin) {
              throw ValidityConstraint.nonDeterministicComparison(toString(),
                  date.toString());
            }
            return 1;
          }
        }
        return 0;
      }
      // within the timezone range: the order is indeterminate
      throw ValidityConstraint.nonDeterministicComparison(toString(),
          date.toString());
    }
    // The remaining cases, such as two different nonzero zones or a nonzero zone against an
    // explicit 'Z', are compared in UTC seconds. Example: 10:00:00+01:00 gives 36000 - 3600 =
    // 32400 and 09:30:00Z gives 34200, so the result is -1.
    int nbSecondsMin = m_hour * 60 * 60;
    nbSecondsMin += m_minute * 60;
    nbSecondsMin += m_second;
    // time in seconds, shifted by the timezone
    nbSecondsMin -= m_timeZone * 60;

    int nbSecondsDate = date.m_hour * 60 * 60;
    nbSecondsDate += date.m_minute * 60;
    nbSecondsDate += date.m_second;
    nbSecondsDate -= date.m_timeZone * 60;

    if (nbSecondsMin < nbSecondsDate) {
      return -1;
    }
    if (nbSecondsMin > nbSecondsDate) {
      return 1;
    }
    return DateHelper.compareMilliseconds(m_source,
                                          m_offsets[MILLISECOND_OFFSET],
                                          m_offsets[MILLISECOND_LENGTH],
                                          date.m_source,
                                          date.m_offsets[MILLISECOND_OFFSET],
                                          date.m_offsets[MILLISECOND_LENGTH]);
  }

  /**
   * Reads the hour characters at the stored offset without parsing, so the offsets must already be
   * current. It returns true only when those characters are 24.
   */
  public final boolean isMidnight() {
    ensureOffsets();
    int rawValue = m_offsets[HOUR_OFFSET];
    return (m_source[rawValue] == '2' && m_source[rawValue + 1] == '4');
  }

  /**
   * Copies the characters of date into a buffer sized by allocate(). The offsets and decoded
   * fields are copied as they are only when date is already parsed; otherwise this value stays
   * dirty and is parsed later from the copied text.
   */
  public void duplicate(XSTime date) {
    allocate(date.m_length);
    System.arraycopy(date.m_source, date.m_offset, m_source, m_offset,
                     date.m_length);
    m_isDirty = date.m_isDirty;
    if (!m_isDirty) {
      ensureOffsets();
      System.arraycopy(date.m_offsets, 0, m_offsets, 0, m_offsets.length);
      m_hour = date.m_hour;
      m_minute = date.m_minute;
      m_second = date.m_second;
      m_millis = date.m_millis;
      m_timeZone = date.m_timeZone;
      m_time = date.m_time;
    }
  }

  /**
   * Returns a raw entry of m_offsets, which is a buffer position or a length depending on the
   * index. Absent parts read -1, and parse() leaves the zone length at 0 when there is no zone.
   */
  public final int get(int field) {
    ensureComparable();
    assert (field >= 0 && field < m_offsets.length) :
      "XSTime::get(): component unknown " + field;
    return m_offsets[field];
  }

  /**
   * Minutes east of UTC, 0 for both 'Z' and no zone; hasExplicitTimeZone() tells these two apart.
   */
  public final int getTimeZoneOffset() {
    ensureComparable();
    return m_timeZone;
  }

  /**
   * A null calendar makes the value empty. The offset is ZONE_OFFSET plus DST_OFFSET, which
   * includes daylight saving, converted to minutes.
   */
  public final void attach(Calendar calendar) {
    if (calendar == null) {
      makeEmpty();
      return;
    }

    int pos, bufferLength, timezoneOffset;
    char[] source;
    // Example: a +01:00 zone during daylight saving adds 3600000 and 3600000 ms, giving 120
    // minutes. Eight characters hold hh:mm:ss, and the zone needs one more for 'Z' or six for
    // ±hh:mm.
    timezoneOffset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
    bufferLength = 8 + (timezoneOffset == 0 ? 1 : 6);
    m_millis = calendar.get(Calendar.MILLISECOND);

    int milliseconds1 = -1;
    int milliseconds2 = -1;
    int milliseconds3 = -1;
    // Milliseconds are written without trailing zeros. 120 splits into 0, 2 and 1 and takes the
    // dot plus two digits; 500 takes one digit; 5 takes three digits, 005.
    if (m_millis != 0) {
      milliseconds1 = m_millis % 10;
      milliseconds2 = (m_millis / 10) % 10;
      milliseconds3 = (m_millis / 100);
      bufferLength += 1 + (milliseconds1 == 0 ? (milliseconds2 == 0 ? 1 : 2) : 3);
    }

    allocate(bufferLength);
    ensureOffsets();
    source = getArray();
    pos = getOffset();

    // Calendar.HOUR runs from 0 to 11, so adding 12 for PM yields 0 to 23.
    m_hour = calendar.get(Calendar.HOUR)
        + (calendar.get(Calendar.AM_PM) == Calendar.PM ? 12 : 0);
    m_minute = calendar.get(Calendar.MINUTE);
    m_second = calendar.get(Calendar.SECOND);
    m_timeZone = timezoneOffset;
    // The text is built below and the fields are already set, so the value is marked parsed.
    m_isDirty = false;

    // hour
    m_offsets[HOUR_OFFSET] = pos;
    m_offsets[HOUR_LENGTH] = 2;
    m_source[pos++] = (char) (m_hour / 10 + '0');
    m_source[pos++] = (char) (m_hour % 10 + '0');
    m_source[pos++] = ':';

    // minute
    m_offsets[MINUTE_OFFSET] = pos;
    m_offsets[MINUTE_LENGTH] = 2;
    m_source[pos++] = (char) (m_minute / 10 + '0');
    m_source[pos++] = (char) (m_minute % 10 + '0');
    m_source[pos++] = ':';

    // second
    m_offsets[SECOND_OFFSET] = pos;
    m_offsets[SECOND_LENGTH] = 2;
    m_source[pos++] = (char) (m_second / 10 + '0');
    m_source[pos++] = (char) (m_second % 10 + '0');

    // milliseconds
    if (m_millis != 0) {
      m_source[pos++] = '.';
      m_offsets[MILLISECOND_OFFSET] = pos;
      m_source[pos++] = (char) (milliseconds3 + '0');
      if ((milliseconds2 != 0) || (milliseconds1 != 0)) {
        m_source[pos++] = (char) (milliseconds2 + '0');
      }
      if (milliseconds1 != 0) {
        m_source[pos++] = (char) (milliseconds1 + '0');
      }
      m_offsets[MILLISECOND_LENGTH] = pos - m_offsets[MILLISECOND_OFFSET];
    }
    else {
      m_offsets[MILLISECOND_OFFSET] = -1;
      m_offsets[MILLISECOND_LENGTH] = -1;
    }

    // timezone
    m_offsets[TZ_OFFSET] = pos;
    // The zone text is written from the same minutes held in m_timeZone, so -300 gives -05:00.
    m_offsets[TZ_LENGTH] = m_timeZone == 0 ? 1 : 6;
    if (m_timeZone == 0) {
      source[pos] = 'Z';
    }
    else {
      boolean isTimeZoneNegative = m_timeZone < 0;
      source[pos++] = isTimeZoneNegative ? '-' : '+';
      int hours = Math.abs(m_timeZone) / 60;
      int minutes = Math.abs(m_timeZone) % 60;
      m_source[pos++] = (char) (hours / 10 + '0');
      m_source[pos++] = (char) (hours % 10 + '0');
      m_source[pos++] = ':';
      m_source[pos++] = (char) (minutes / 10 + '0');
      m_source[pos] = (char) (minutes % 10 + '0');
    }
  }

  /**
   * Builds canonical text from numeric fields. The timezone argument is in milliseconds and
   * becomes minutes in m_timeZone; zone text is written only when hasTimezone is true.
   */
  public final void attach(int hour, int minute, int second,
                           int milliSecond, boolean hasTimezone,
                           int timezone) {
    assert (milliSecond < 1000) :
        "XSDateTime::attach(): milliseconds not normalized.";

    int pos, bufferLength;

    // hh, mm and ss plus two colons make eight characters. A fraction adds a dot and one to three
    // digits, and a zone adds one or six.
    bufferLength = 2 + 2 + 2 + 2;

    int milliseconds1 = -1;
    int milliseconds2 = -1;
    int milliseconds3 = -1;
    if (milliSecond != 0) {
      milliseconds1 = milliSecond % 10;
      milliseconds2 = (milliSecond / 10) % 10;
      milliseconds3 = (milliSecond / 100);
      bufferLength += 1 + (milliseconds1 == 0
          ? (milliseconds2 == 0 ? 1 : 2)
          : 3);
    }
    if (hasTimezone) {
      bufferLength += (timezone == 0 ? 1 : 6);
    }
    allocate(bufferLength);
    ensureOffsets();
    pos = m_offset;

    m_hour = hour;
    m_minute = minute;
    m_second = second;
    m_millis = milliSecond;
    m_timeZone = timezone / 60000;

    // hour
    m_offsets[HOUR_OFFSET] = pos;
    m_offsets[HOUR_LENGTH] = 2;
    m_source[pos++] = (char) (hour / 10 + '0');
    m_source[pos++] = (char) (hour % 10 + '0');
    m_source[pos++] = ':';

    // minute
    m_offsets[MINUTE_OFFSET] = pos;
    m_offsets[MINUTE_LENGTH] = 2;
    m_source[pos++] = (char) (minute / 10 + '0');
    m_source[pos++] = (char) (minute % 10 + '0');
    m_source[pos++] = ':';

    // second
    m_offsets[SECOND_OFFSET] = pos;
    m_offsets[SECOND_LENGTH] = 2;
    m_source[pos++] = (char) (second / 10 + '0');
    m_source[pos++] = (char) (second % 10 + '0');

    // milliseconds, without trailing zeros
    if (milliSecond != 0) {
      m_source[pos++] = '.';
      m_offsets[MILLISECOND_OFFSET] = pos;
      m_source[pos++] = (char) (milliseconds3 + '0');
      // Uses the same trimming as the Calendar overload: 250 writes 25, and 7 writes 007.
      if ( (milliseconds1 == 0) && (milliseconds2 != 0)) {
        m_source[pos++] = (char) (milliseconds2 + '0');
      }
      else if (milliseconds1 != 0) {
        m_source[pos++] = (char) (milliseconds2 + '0');
        m_source[pos++] = (char) (milliseconds1 + '0');
      }
      m_offsets[MILLISECOND_LENGTH] = pos - m_offsets[MILLISECOND_OFFSET];
    }
    else {
      m_offsets[MILLISECOND_OFFSET] = -1;
      m_offsets[MILLISECOND_LENGTH] = -1;
    }

    // timezone
    if (hasTimezone) {
      m_offsets[TZ_OFFSET] = pos;
      if (timezone == 0) {
        m_offsets[TZ_LENGTH] = 1;
        m_source[pos] = 'Z';
        // A 'Z' zone or no zone needs no conversion in inCanonicalForm(), so the text is flagged
        // canonical. A ±hh:mm zone is not flagged.
        markAsCanonical();
      }
      else {
        m_offsets[TZ_LENGTH] = 6;
        if (timezone < 0) {
          timezone = -timezone;
          m_source[pos++] = '-';
        }
        else {
          m_source[pos++] = '+';
        }

        // Example: -19800000 ms becomes 19800000 once the sign is written, then 330 minutes,
        // written as 05:30.
        timezone /= 60000;

        int hours = timezone / 60;
        int minutes = timezone % 60;

        m_source[pos++] = (char) (hours / 10 + '0');
        m_source[pos++] = (char) (hours % 10 + '0');
        m_source[pos++] = ':';
        m_source[pos++] = (char) (minutes / 10 + '0');
        m_source[pos] = (char) (minutes % 10 + '0');
      }
    }
    else {
      m_offsets[TZ_OFFSET] = -1;
      m_offsets[TZ_LENGTH] = -1;
      markAsCanonical();
    }
    m_isDirty = false;
  }

  public final int getHour() {
    if (m_isDirty) {
      parse();
    }
    return m_hour;
  }

  public final int getMinutes() {
    if (m_isDirty) {
      parse();
    }
    return m_minute;
  }

  /**
   * Returns whole seconds only. Any fraction text, even .0, makes this throw OverflowException.
   */
  public final int getSeconds() throws OverflowException {
    if (m_isDirty) {
      parse();
    }
    if (m_offsets[MILLISECOND_OFFSET] != -1) {
      throw new OverflowException();
    }
    return m_second;
  }

  /**
   * Builds the decimal from the characters ss.fff. The length adds the fraction digits plus one
   * for the dot, so 10:20:30.25 yields 30.25.
   */
  public final BigDecimal getSecondsDecimal() {
    int length;
    if (m_isDirty) {
      parse();
    }
    if (m_offsets[MILLISECOND_OFFSET] != -1) {
      length = m_offsets[MILLISECOND_LENGTH] + m_offsets[SECOND_LENGTH] + 1;
    }
    else {
      length = m_offsets[SECOND_LENGTH];
    }
    return new BigDecimal(new String(m_source, m_offsets[SECOND_OFFSET],
                                     length));
  }

  /**
   * Returns milliseconds since midnight in UTC, cached in m_time; an hour of 24 counts as 0.
   * Example: 10:00:00.5+01:00 gives 36000500 - 3600000 = 32400500. With checkForOverflow, a
   * fraction of more than three digits throws, since m_millis keeps only three.
   */
  public final long getTime(boolean checkForOverflow) throws OverflowException {
    // A cached 0 cannot be told apart from a true midnight UTC, so that value is simply recomputed
    // on each call.
    if (m_isDirty || m_time == 0) {
      ensureComparable();
      if (m_hour > 23) {
        m_time = DateHelper.getTimeInMilliseconds(0, m_minute, m_second,
            m_millis, 0);
      }
      else {
        m_time = DateHelper.getTimeInMilliseconds(m_hour, m_minute, m_second,
            m_millis, 0);
      }
      m_time -= (m_timeZone * 60000);
    }
    if (checkForOverflow) {
      if (m_offsets[MILLISECOND_LENGTH] > 3) {
        throw new OverflowException();
      }
    }
    return m_time;
  }

  /**
   * Returns seconds since midnight UTC as a decimal that keeps the full fraction text; an hour of
   * 24 contributes nothing. Example: 10:00:00.500+01:00 gives 36000 - 3600 = 32400, and the
   * fraction .500, trimmed to .5, makes 32400.5.
   */
  public final BigDecimal getTime() {
    ensureComparable();
    long timeMilliseconds = (m_minute * 60L + m_second);
    if (m_hour <= 23) {
      timeMilliseconds += (m_hour * 3600L);
    }
    timeMilliseconds -= (m_timeZone * 60L);
    BigDecimal returnedValue = new BigDecimal( (double) timeMilliseconds);

    int begin, end;
    // begin points at the dot after the seconds when a fraction exists. Trailing zeros are stepped
    // over from the end, and the stop at the dot keeps .000 from adding anything.
    begin = m_offsets[SECOND_OFFSET] + m_offsets[SECOND_LENGTH];
    end = m_offsets[MILLISECOND_OFFSET] == -1
        ? begin
        : m_offsets[MILLISECOND_OFFSET] + m_offsets[MILLISECOND_LENGTH];
    end--;
    while (end >= begin && m_source[end] == '0') {
      end--;
    }
    end++;
    // At least one digit must remain after the dot, so no fraction and all-zero fractions leave
    // the whole-second value unchanged.
    if ( (begin + 1) < end) {
      BigDecimal fraction = new BigDecimal(new String(m_source, begin,
                                                      end - begin));
      returnedValue = returnedValue.add(fraction);
    }
    return returnedValue;
  }

  /**
   * Reads up to three fraction digits from the offsets without parsing and truncates any further
   * digits, whereas parse() rounds m_millis at the fourth digit. Example: .05 parses as 5 and is
   * scaled by MULTIPLIER[2] to 50.
   */
  public final int getMilliseconds() {
    if (m_offsets[MILLISECOND_OFFSET] == -1) {
      return 0;
    }
    int length = Math.min(3, m_offsets[MILLISECOND_LENGTH]);
    int returnedValue = length == 0 ? 0 : SimpleIntParser.parseInt(m_source,
        m_offsets[
        MILLISECOND_OFFSET], length);
    if (length != 0 && length < 3) {
      returnedValue *= MULTIPLIER[length];
    }
    return returnedValue;
  }

  /**
   * The component getters attach the matching slice of this buffer to the target, and make the
   * target empty when this value is empty.
   */
  public void getHour(XSInteger hour) {
    if (isEmpty()) {
      hour.makeEmpty();
    }
    else {
      if (m_isDirty) {
        parse();
      }
      hour.attach(m_source, m_offsets[HOUR_OFFSET], m_offsets[HOUR_LENGTH]);
    }
  }

  public void getMinute(XSInteger minute) {
    if (isEmpty()) {
      minute.makeEmpty();
    }
    else {
      if (m_isDirty) {
        parse();
      }
      minute.attach(m_source, m_offsets[MINUTE_OFFSET],
                    m_offsets[MINUTE_LENGTH]);
    }
  }

  public final void getSecond(XSDecimal second) {
    if (isEmpty()) {
      second.makeEmpty();
    }
    else {
      if (m_isDirty) {
        parse();
      }
      // The decimal seconds slice includes the dot and fraction when present, so 30.25 spans 2 + 1
      // + 2 characters.
      int secondPlusMillisecondsLength = m_offsets[MILLISECOND_OFFSET] ==
          -1
          ? 0
          : m_offsets[MILLISECOND_LENGTH] + 1;
      second.attach(m_source, m_offsets[SECOND_OFFSET],
                    m_offsets[SECOND_LENGTH] + secondPlusMillisecondsLength);
    }
  }

  public void getSecond(XSInteger second) {
    if (isEmpty()) {
      second.makeEmpty();
    }
    else {
      if (m_isDirty) {
        parse();
      }
      second.attach(m_source, m_offsets[SECOND_OFFSET],
                    m_offsets[SECOND_LENGTH]);
    }
  }

  public void getMillisecond(XSInteger millisecond) {
    if (isEmpty()) {
      millisecond.makeEmpty();
    }
    else {
      if (m_isDirty) {
        parse();
      }
      millisecond.attach(m_source, m_offsets[MILLISECOND_OFFSET],
                         m_offsets[
                         MILLISECOND_LENGTH]);
    }
  }

  /**
   * The target is made empty either when this value is empty or when it has no explicit zone.
   * Otherwise DateHelper decodes the zone text at its stored position.
   */
  public void getTimezone(XSDayTimeDuration timezoneOffset) {
    if (isEmpty()) {
      timezoneOffset.makeEmpty();
    }
    else {
      if (hasExplicitTimeZone()) {
        DateHelper.attachTimezone(timezoneOffset, m_source, m_offsets[TZ_OFFSET]);
      }
      else {
        timezoneOffset.makeEmpty();
      }
    }
  }

  /**
   * Decodes the fixed-width fields and relies on an earlier validate() for the layout. Hour,
   * minute and second are taken at trimmed start +0, +3 and +6, followed by an optional fraction,
   * and whatever follows that is taken as the zone.
   */
  void parse() {
    int pos, begin, end;

    begin = leftTrim();
    end = rightTrim() + 1;
    if (m_offsets == null) {
      m_offsets = new int[OFFSETS_LENGTH];
    }
    // hour, minute and second positions are relative to the trimmed start
    for (int i = 0; i < MILLISECOND_OFFSET;) {
      // The i++ in the right operand runs after the left index is taken, so each pass fills an
      // offset slot and then its length slot.
      m_offsets[i] = OFFSETS_TIME[i++] + begin;
      m_offsets[i] = OFFSETS_TIME[i++];
    }
    // The fraction entries start absent and are set below only when a dot follows the seconds.
    for (int i = MILLISECOND_OFFSET; i < TZ_OFFSET;) {
      m_offsets[i] = OFFSETS_TIME[i++];
      m_offsets[i] = OFFSETS_TIME[i++];
    }
    m_hour = (m_source[m_offsets[HOUR_OFFSET]] - '0') * 10 +
             (m_source[m_offsets[HOUR_OFFSET] + 1] - '0');
    m_minute = (m_source[m_offsets[MINUTE_OFFSET]] - '0') * 10 +
               (m_source[m_offsets[MINUTE_OFFSET] + 1] - '0');
    m_second = (m_source[m_offsets[SECOND_OFFSET]] - '0') * 10 +
               (m_source[m_offsets[SECOND_OFFSET] + 1] - '0');
    pos = m_offsets[SECOND_OFFSET] + m_offsets[SECOND_LENGTH];
    m_millis = 0;
    // Fraction digits are weighted 100, 10 and 1. At the third digit, a following digit above 4
    // rounds up, and weight 0 then ignores the rest. Example: .1236 gives 100 + 20 + 3, and the 6
    // rounds it to 124; .5 gives 500.
    if (pos < end && m_source[pos] == '.') {
      m_offsets[MILLISECOND_OFFSET] = ++pos;
      int weight = 100;
      while (pos < end && CharacterClasses.isDigit(m_source[pos])) {
        if (weight > 0) {
          m_millis += (m_source[pos] - '0') * weight;
          if (weight == 1 && end - pos > 1) {
            if (CharacterClasses.isDigit(m_source[pos + 1])
                && m_source[pos + 1] > '4') {
              ++m_millis;
            }
            weight = 0;
          }
          else {
            weight /= 10;
          }
        }
        pos++;
      }
      m_offsets[MILLISECOND_LENGTH] = pos - m_offsets[MILLISECOND_OFFSET];
    }
    // Everything after the seconds or fraction, up to the trimmed end, is taken as the zone.
    if (pos < end) {
      m_offsets[TZ_OFFSET] = pos;
      m_offsets[TZ_LENGTH] = end - pos;
      // "-05:30" gives -330; 'Z', 'z' and a zone without a sign are read as validate() takes them.
      m_timeZone = DateHelper.getTimezoneOffset(m_source, pos);
    }
    else {
      m_offsets[TZ_OFFSET] = -1;
      m_offsets[TZ_LENGTH] = 0;
      m_timeZone = 0;
    }
    m_isDirty = false;
  }

  /**
   * Checks the trimmed text with DateHelper, which fills the time offsets from HOUR_OFFSET, then
   * checks the zone in what remains. begin advances past each part, and the value is valid only if
   * nothing is left over. Text of only blanks makes leftTrim() return -1, which fails.
   */
  public boolean validate() {
    m_time = 0;
    if (m_offsets == null) {
      m_offsets = new int[OFFSETS_LENGTH];
    }

    int begin, end;
    begin = leftTrim();

    if (begin == -1) {
      return false;
    }
    end = rightTrim() + 1;

    int length = end - begin;

    boolean returnedValue = DateHelper.validateTime(m_source, begin, length,
                                                    m_offsets,
                                                    HOUR_OFFSET);
    if (returnedValue) {
      begin = m_offsets[MILLISECOND_OFFSET] == -1
          ? m_offsets[SECOND_OFFSET] + m_offsets[SECOND_LENGTH]
          : m_offsets[MILLISECOND_OFFSET] + m_offsets[MILLISECOND_LENGTH];
      // Any text past the seconds or fraction must be a zone; when there is none, the zone entries
      // are marked absent.
      if (begin < end) {
        returnedValue = DateHelper.validateTimeZone(m_source, begin,
                                                    end - begin,
                                                    m_offsets,
                                                    TZ_OFFSET);
        begin += m_offsets[TZ_LENGTH];
      }
      else {
        m_offsets[TZ_OFFSET] = -1;
        m_offsets[TZ_LENGTH] = 0;
      }
    }

    return returnedValue && begin >= end;
  }

  /**
   * Rebases the stored positions when the value's start moves in the buffer; lengths don't change
   * and -1 markers stay. Example: moving from offset 10 to 0 subtracts 10 from each position. The
   * difference uses m_offset as it is before the superclass call.
   */
  protected void moveBaseOffset(int newBaseOffset) {
    if (m_offsets != null) {
      int offsetDecrement = m_offset - newBaseOffset;
      m_offsets[HOUR_OFFSET] -= offsetDecrement;
      m_offsets[MINUTE_OFFSET] -= offsetDecrement;
      m_offsets[SECOND_OFFSET] -= offsetDecrement;
      if (m_offsets[MILLISECOND_OFFSET] != -1) {
        m_offsets[MILLISECOND_OFFSET] -= offsetDecrement;
      }
      if (m_offsets[TZ_OFFSET] != -1) {
        m_offsets[TZ_OFFSET] -= offsetDecrement;
      }
    }
    super.moveBaseOffset(newBaseOffset);
  }

  protected void initialize() {
    // This is the id that castFrom() matches for a source that is another XSTime.
    m_typeId = 49;
  }

  /**
   * Copies from a source chosen by its type id, then checks the result. Text that is still dirty
   * must pass validate(), or invalidCast() is raised, and validateExtended() runs on every
   * non-empty result.
   */
  public void castFrom(TypedValue sourceTypedValue) throws TLException {
    if (m_offsets == null) {
      m_offsets = new int[OFFSETS_LENGTH];
    }
    switch (sourceTypedValue.getTypeId()) {
      case 49: {
        if (sourceTypedValue.isEmpty()) {
          makeEmpty();
        }
        else {
          XSTime sourceDate = (XSTime) sourceTypedValue;
          if (sourceDate.m_isDirty) {
            sourceDate.parse();
          }
          // For another time, the text is taken over by castAttach() and the parsed offsets are
          // copied. When the text now sits in a different array, the positions are shifted down by
          // the source's base offset.
          castAttach(sourceDate, false);
          ensureOffsets();
          System.arraycopy(sourceDate.m_offsets, 0, m_offsets, 0,
                           OFFSETS_LENGTH);
          if (m_source != sourceDate.m_source) {
            int offsetIncrement = sourceDate.getOffset();
            m_offsets[HOUR_OFFSET] -= offsetIncrement;
            m_offsets[MINUTE_OFFSET] -= offsetIncrement;
            m_offsets[SECOND_OFFSET] -= offsetIncrement;
            if (m_offsets[MILLISECOND_OFFSET] != -1) {
              m_offsets[MILLISECOND_OFFSET] -= offsetIncrement;
            }
            if (hasExplicitTimeZone()) {
              m_offsets[TZ_OFFSET] -= offsetIncrement;
            }
          }
          // Decoded fields are copied only when castAttach() left this value parsed; otherwise
          // they come from parsing later.
          if (!m_isDirty) {
            m_hour = sourceDate.m_hour;
            m_minute = sourceDate.m_minute;
            m_second = sourceDate.m_second;
            m_millis = sourceDate.m_millis;
            m_timeZone = sourceDate.m_timeZone;
          }
        }
        break;
      }
      case 15: {
        // A dateTime source hands over its time part through castFromDateTime().
        castFromDateTime( (XSDateTime) sourceTypedValue);
        break;
      }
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
        // These sources are attached by their text and marked dirty, so validate() below decides
        // whether the text forms a time.
        if (sourceTypedValue.isEmpty()) {
          makeEmpty();
        }
        else {
          makeDirty();
          attach(sourceTypedValue);
        }
        break;
      }
      default: {
        illegalCast(sourceTypedValue);
      }
    }
    if (!isEmpty()) {
      if (m_isDirty) {
        if (!validate()) {
          invalidCast(sourceTypedValue);
        }
      }
      validateExtended();
    }
  }

  /**
   * Writes the canonical form into typedValue. An hour of 24 becomes 00 and keeps only a 'Z' zone;
   * a ±hh:mm zone is converted to UTC and written as 'Z'; a value with 'Z' or no zone is attached
   * unchanged.
   */
  public void inCanonicalForm(TypedValue typedValue) {
    if (m_isDirty) {
      parse();
    }
    ensureOffsets();

    int timezonePosition = m_offsets[TZ_OFFSET];
    int hourPosition = m_offsets[HOUR_OFFSET];
    boolean isMidnight =
        (m_source[hourPosition] == DateHelper.MAX_HOUR[0]
         && m_source[hourPosition + 1] == DateHelper.MAX_HOUR[1]);

    if (isMidnight
        || (timezonePosition != -1 && m_source[timezonePosition] != 'Z')) {
      // Counts the characters from the hour up to the end of the seconds or fraction, leaving out
      // the zone.
      int appendedLength =
          (m_offsets[MILLISECOND_OFFSET] == -1
           ? m_offsets[SECOND_OFFSET] + m_offsets[SECOND_LENGTH]
           : m_offsets[MILLISECOND_OFFSET] + m_offsets[MILLISECOND_LENGTH])
          - hourPosition;

      if (isMidnight) {

        // Example: 24:00:00Z spans 8 characters. 00 and ':' are followed by 5 characters from the
        // minute, 00:00, and the 'Z' makes 9.
        UnsyncStringBuffer stringBuffer = new UnsyncStringBuffer();
        stringBuffer.append(MIDNIGHT);
        stringBuffer.append(':');
        stringBuffer.append(m_source, m_offsets[MINUTE_OFFSET],
                            appendedLength - 3);

        if (timezonePosition != -1) {
          if (m_source[timezonePosition] == 'Z') {
            stringBuffer.append('Z');
            appendedLength++;
          }
        }
        typedValue.attach(stringBuffer.getArray(), 0,
                              appendedLength);
      }
      else {
        // timezone conversion
        XSTime destinationDate = this;
        // This value's own length and text are cut to end in one 'Z' before duplicate() copies
        // them. A target of the same type then drops its zone entries and zone minutes.
        if (typedValue != this) {
          reduceLength(m_length - m_offsets[TZ_LENGTH] + 1);
          m_source[m_offsets[TZ_OFFSET]] = 'Z';
          if (typedValue.getTypeId() == getTypeId()) {
            destinationDate = (XSTime) typedValue;
            destinationDate.duplicate(this);
            destinationDate.m_offsets[TZ_OFFSET] = -1;
            destinationDate.m_offsets[TZ_LENGTH] = -1;
            destinationDate.m_timeZone = 0;
          }
        }
        else {
          m_length -= m_offsets[TZ_LENGTH] - 1;
          m_source[m_offsets[TZ_OFFSET]] = 'Z';
        }

        // Shifts the local time back by the zone: minutes first, carrying into hours, then hours
        // wrapped into 0 to 23. Example: 01:15:00+02:30 has zone 150, so 15 - 30 = -15 becomes 45
        // with hours raised to 3, and 1 - 3 = -2 becomes 22, giving 22:45:00Z.
        boolean isPositiveTimeZone = m_timeZone > 0;
        int minutes = m_timeZone % 60;
        int hours = m_timeZone / 60;
        destinationDate.m_minute -= minutes;
        // With a negative zone the minutes grow instead. Example: 10:45-00:30 gives 45 + 30 = 75,
        // reduced to 15 with hours -1, so 10 - (-1) = 11 and the result is 11:15Z.
        if (destinationDate.m_minute > 59) {
          destinationDate.m_minute -= 60;
          if (isPositiveTimeZone) {
            hours--;
          }
          else {
            hours--;
          }
        }
        else if (destinationDate.m_minute < 0) {
          destinationDate.m_minute = 60 + destinationDate.m_minute;
          if (isPositiveTimeZone) {
            hours++;
          }
          else {
            hours--;
          }
        }

        // The new digits are written into this value's buffer at its minute and hour positions,
        // and typedValue is attached to that buffer afterwards.
        hourPosition = m_offsets[MINUTE_OFFSET];
        m_source[hourPosition] = (char) (destinationDate.m_minute / 10 + '0');
        m_source[hourPosition + 1] =
            (char) (destinationDate.m_minute % 10 + '0');
        destinationDate.m_hour -= hours;
        if (destinationDate.m_hour > 23) {
          destinationDate.m_hour -= 24;
        }
        else if (destinationDate.m_hour < 0) {
          destinationDate.m_hour = 24 + destinationDate.m_hour;
        }

        hourPosition = m_offsets[HOUR_OFFSET];
        m_source[hourPosition] = (char) (destinationDate.m_hour / 10 + '0');
        m_source[hourPosition + 1] =
            (char) (destinationDate.m_hour % 10 + '0');
      }
      // The midnight branch has already attached its own buffer, so only the converted case
      // attaches here.
      if (!isMidnight && typedValue != this) {
        typedValue.attach(this);
      }
    }
    else if (typedValue != this) {
      // already canonical: attach the lexical value as is
      int length = (timezonePosition == -1
          ? (m_offsets[MILLISECOND_OFFSET] == -1
             ? m_offsets[SECOND_OFFSET] + m_offsets[SECOND_LENGTH]
             : m_offsets[MILLISECOND_OFFSET] + m_offsets[MILLISECOND_LENGTH])
          : timezonePosition + m_offsets[TZ_LENGTH]) - hourPosition;
      typedValue.attach(m_source, hourPosition, length);
    }
  }

  /**
   * Clears the zone minutes and the cached time along with the dirty flag, so the next reader
   * re-derives them from the text.
   */
  protected void makeDirty() {
    super.makeDirty();
    m_timeZone = 0;
    m_time = 0;
  }

  private void ensureComparable() {
    if (m_isDirty) {
      parse();
    }
  }

  /**
   * Drops the zone by shortening the length, which relies on the zone being the last part of the
   * text.
   */
  public final void removeExplicitTimeZone() {
    if (hasExplicitTimeZone()) {
      m_offsets[TZ_OFFSET] = -1;
      m_length -= m_offsets[TZ_LENGTH];
      m_offsets[TZ_LENGTH] = -1;
      m_timeZone = 0;
    }
  }

  /**
   * Orders values like compare() does for equal zones and for the UTC case, but has no
   * indeterminate branch. A zoned and an unzoned value are compared as if the missing zone were
   * UTC, so this method never throws.
   */
  public final int safeCompare(XSTime date) {

    int thisHour, thisMinute;

    ensureComparable();
    date.ensureComparable();

    thisHour = m_hour;
    thisMinute = m_minute;

    int dateHour = date.m_hour;
    int dateMinute = date.m_minute;

    boolean sameTimezone;

    if (sameTimezone = (m_timeZone == date.m_timeZone)) {

      if (m_timeZone != 0) {
        int totalMinutes = thisHour * 60 + thisMinute - m_timeZone;
        thisHour = totalMinutes / 60;
        thisMinute = totalMinutes % 60;
      }

      if (date.m_timeZone != 0) {
        int totalMinutes = dateHour * 60 + dateMinute - date.m_timeZone;
        dateHour = totalMinutes / 60;
        dateMinute = totalMinutes % 60;
      }
    }

    if (sameTimezone) {
      if (thisHour < dateHour) {
        return -1;
      }
      if (thisHour > dateHour) {
        return 1;
      }
      if (thisMinute < dateMinute) {
        return -1;
      }
      if (thisMinute > dateMinute) {
        return 1;
      }
      if (m_second < date.m_second) {
        return -1;
      }
      if (m_second > date.m_second) {
        return 1;
      }
      return DateHelper.compareMilliseconds(m_source,
                                            m_offsets[MILLISECOND_OFFSET],
                                            m_offsets[MILLISECOND_LENGTH],
                                            date.m_source,
                                            date.m_offsets[MILLISECOND_OFFSET],
                                            date.m_offsets[MILLISECOND_LENGTH]);
    }

    // Without zone text m_timeZone is 0. So 12:00:00 against 13:00:00+02:00 compares 43200 with
    // 46800 - 7200 = 39600 and returns 1.
    int nbSecondsMin = m_hour * 60 * 60;
    nbSecondsMin += m_minute * 60;
    nbSecondsMin += m_second;
    // time in seconds, shifted by the timezone
    nbSecondsMin -= m_timeZone * 60;

    int nbSecondsDate = date.m_hour * 60 * 60;
    nbSecondsDate += date.m_minute * 60;
    nbSecondsDate += date.m_second;
    nbSecondsDate -= date.m_timeZone * 60;

    if (nbSecondsMin < nbSecondsDate) {
      return -1;
    }
    if (nbSecondsMin > nbSecondsDate) {
      return 1;
    }
    return DateHelper.compareMilliseconds(m_source,
                                          m_offsets[MILLISECOND_OFFSET],
                                          m_offsets[MILLISECOND_LENGTH],
                                          date.m_source,
                                          date.m_offsets[MILLISECOND_OFFSET],
                                          date.m_offsets[MILLISECOND_LENGTH]);
  }

  /**
   * Stores the UTC milliseconds from getTime(false) as an int. The overflow check is off, so the
   * catch is never reached.
   */
  public byte[] toNativeBytes() {
    try {
      ensureComparable();
      NativeInteger nativeInteger = new NativeInteger( (int) getTime(false));
      return nativeInteger.getCanonicalForm();
    }
    catch (OverflowException ex) {
      // cannot occur
      assert false;
      return null;
    }
  }

  /**
   * Builds a calendar at the decoded time. The zone is passed in milliseconds when zone text
   * exists and as -1 otherwise, for XSGDay.getMidnight() to interpret.
   */
  public GregorianCalendar getCalendar() {
    ensureComparable();

    int offset = -1;
    if (m_offsets[TZ_OFFSET] != -1) {
      offset = m_timeZone * 60000;
    }

    GregorianCalendar returnedValue = XSGDay.getMidnight(offset);
    returnedValue.set(Calendar.HOUR_OF_DAY, m_hour);
    returnedValue.set(Calendar.MINUTE, m_minute);
    returnedValue.set(Calendar.SECOND, m_second);
    returnedValue.set(Calendar.MILLISECOND, m_millis);

    return returnedValue;
  }

  /**
   * Takes the time part of a dateTime. The source's entries from index 6 follow the same layout as
   * this class's offsets, and the text runs to the end of the zone, or else of the fraction, or
   * else of the seconds. The value is left dirty, so validate() in castFrom() recomputes the
   * offsets for this buffer.
   */
  private void castFromDateTime(XSDateTime sourceDate) {
    if (sourceDate.m_isDirty) {
      sourceDate.parse();
    }

    int length;
    if (sourceDate.m_offsets[14] != -1) {
      length = sourceDate.m_offsets[14] +
               sourceDate.m_offsets[15];
    }
    else if (sourceDate.m_offsets[12] != -1) {
      length = sourceDate.m_offsets[12] +
          sourceDate.m_offsets[13];
    }
    else {
      length = sourceDate.m_offsets[10] +
          sourceDate.m_offsets[11];
    }

    attach(sourceDate.m_source, sourceDate.m_offsets[6],
           length - sourceDate.m_offsets[6]);
    System.arraycopy(sourceDate.m_offsets, 6, m_offsets, 0, 9);
    m_isDirty = true;
  }

  /**
   * Allocates the offsets table on first use and leaves existing entries untouched.
   */
  protected void ensureOffsets() {
    if (m_offsets == null) {
      m_offsets = new int[OFFSETS_LENGTH];
    }
  }

}
