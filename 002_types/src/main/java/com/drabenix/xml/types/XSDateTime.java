/*
 * Represents an XML Schema dateTime as characters in the inherited buffer m_source, with m_offsets
 * holding a start position and a length for each of the year, month, day, hour, minute, seconds,
 * fraction and time-zone parts. Text attached raw stays dirty until parse or validate locates
 * those parts; ensureComparable then reads the int fields from the text, and most public methods
 * run both steps first. The attach overloads work the other way, writing fields, digits and
 * offsets together from numbers, a Calendar or an epoch timestamp. Comparison, add,
 * inCanonicalForm and adjustToTimezone shift values by the zone offset in minutes, and getDateTime
 * caches the resulting UTC instant in milliseconds.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Two flags govern freshness: m_isDirty true means m_offsets no longer match the text, and
 * m_comparable false means the int fields are stale even when the offsets are current; parse
 * clears m_isDirty and resets m_comparable, while ensureComparable sets m_comparable.
 */
public class XSDateTime extends XSAnyAtomicType
{
  /**
   * 50400 seconds is 14 hours, the same span compareMixedTimeZones allows on each side of a value
   * that has no zone.
   */
  public static final int MAX_TIME_ZONE_DURATION_IN_SECONDS = 50400;

  /**
   * Indices into m_offsets: each part has its start position at an even index and its character
   * count at the next odd index, with year at 0 and 1, month at 2 and 3 and day at 4 and 5; an
   * absent fraction or time zone is marked -1 at its start index.
   */
  static final int HOUR_OFFSET = 6;
  static final int HOUR_LENGTH = 7;
  static final int MINUTE_OFFSET = 8;
  static final int MINUTE_LENGTH = 9;
  static final int SECOND_OFFSET = 10;
  static final int SECOND_LENGTH = 11;
  static final int MILLISECOND_OFFSET = 12;
  static final int MILLISECOND_LENGTH = 13;
  public static final int TZ_OFFSET = 14;
  public static final int TZ_LENGTH = 15;
  /**
   * Sixteen entries, eight start/length pairs, ending with the time-zone length at index 15.
   */
  static final int OFFSETS_LENGTH = TZ_LENGTH + 1;

  /**
   * Appended by castFrom to a date's text so the date is read as that day at midnight, for example
   * 2020-05-01 becoming 2020-05-01T00:00:00.
   */
  private static final char[] TIME_ZERO = "T00:00:00".toCharArray();

  /**
   * Scales a one- or two-digit fraction to milliseconds, indexed by the digit count: ".5" parses
   * as 5 and becomes 5 * 100 = 500, ".25" becomes 25 * 10 = 250; getDateTime never reads index 0.
   */
  private static final int[] MULTIPLIER = { 0, 100, 10 };

  /**
   * Start positions are absolute indices into m_source, so they already include m_offset;
   * moveBaseOffset and castFrom shift them when the text moves.
   */
  protected int[] m_offsets;
  /**
   * True once ensureComparable has read m_year through m_timeZone from the current text; parse and
   * validate set it back to false.
   */
  private boolean m_comparable;
  private int m_year;
  private int m_month;
  private int m_day;
  private int m_hour;
  private int m_minute;
  private int m_second;
  private int m_millis;
  /**
   * Zone offset in minutes, positive for a '+' zone; it is 0 both for 'Z' and for no zone, so
   * hasExplicitTimeZone also looks at the text.
   */
  private int m_timeZone;
  /**
   * Cached UTC instant in milliseconds; 0 means not computed, so an instant that really is 0 is
   * recomputed on each getDateTime call.
   */
  protected long m_dateTime;
  /**
   * Set to true only by the BigDecimal attach, whose seconds may carry a fraction; getSeconds then
   * throws OverflowException, which keeps add on decimal arithmetic.
   */
  protected boolean m_isSecondsFraction;

  public XSDateTime()
  {
  }

  public XSDateTime(char[] source, int offset, int length)
  {
    super(source, offset, length);
  }

  public XSDateTime(CharArrayReference attachedTo)
  {
    super(attachedTo);
  }

  /**
   * The offsets are copied into a new array, so later edits to either value's offsets do not reach
   * the other; the int fields and cached instant are copied as they stand, fresh or stale.
   */
  protected XSDateTime(XSDateTime source, boolean deep)
  {
    super(source, deep);
    if (source.m_offsets != null) {
      this.m_offsets = new int[source.m_offsets.length];
      System.arraycopy(source.m_offsets, 0, this.m_offsets, 0, this.m_offsets.length);
    }
    this.m_comparable = source.m_comparable;
    this.m_year = source.m_year;
    this.m_month = source.m_month;
    this.m_day = source.m_day;
    this.m_hour = source.m_hour;
    this.m_minute = source.m_minute;
    this.m_second = source.m_second;
    this.m_millis = source.m_millis;
    this.m_timeZone = source.m_timeZone;
    this.m_dateTime = source.m_dateTime;
  }

  public XSDateTime(String value)
  {
    attach(value);
  }

  /**
   * Parsing first matters because m_offsets is stale, or still null, while the value is dirty;
   * true when the text has a zone part or m_timeZone is nonzero.
   */
  public boolean hasExplicitTimeZone()
  {
    if (this.m_isDirty) {
      parse();
    }
    return (this.m_offsets[14] != -1) || (this.m_timeZone != 0);
  }

  /**
   * Returns negative, zero or positive. Values that both have or both lack a zone are ordered
   * exactly: field by field when their offsets are equal, else after shifting both to UTC. When
   * only one has a zone, compareMixedTimeZones gets the zoned value first and the sign is flipped
   * when that is the argument; it throws when the order cannot be decided.
   */
  public int compare(TypedValue anotherTypedValue)
    throws TLException
  {
    assert (anotherTypedValue != null) : "XSDateTime::compare(): typedValue is null.";
    assert ((anotherTypedValue instanceof XSDateTime)) : "XSDateTime::compare(): typedValue is not a dateTime";

    XSDateTime anotherDateTime = (XSDateTime)anotherTypedValue;

    // Both sides need parsed fields and m_timeZone before the zone checks, because
    // hasExplicitTimeZone reads m_timeZone.
    ensureComparable();
    anotherDateTime.ensureComparable();

    boolean thisHasExplicitTimeZone = hasExplicitTimeZone();
    boolean argumentHasExplicitTimeZone = anotherDateTime.hasExplicitTimeZone();
    if (thisHasExplicitTimeZone == argumentHasExplicitTimeZone) {
      return (this.m_timeZone == anotherDateTime.m_timeZone) ? compareNoTimeZones(anotherDateTime) : compareWithTimeZones(anotherDateTime);
    }

    return thisHasExplicitTimeZone ? compareMixedTimeZones(this, anotherDateTime) : -compareMixedTimeZones(anotherDateTime, this);
  }

  /**
   * Like compare but without the mixed-zone case: a value lacking a zone is taken at offset 0, so
   * compareMixedTimeZones and its indeterminate-order error are never reached from here.
   */
  public final int safeCompare(XSDateTime anotherDateTime)
  {
    ensureComparable();
    anotherDateTime.ensureComparable();

    if (this.m_timeZone == anotherDateTime.m_timeZone) {
      return compareNoTimeZones(anotherDateTime);
    }
    return compareWithTimeZones(anotherDateTime);
  }

  /**
   * Copies another value's text into this value's own buffer, along with the dirty flag.
   */
  public void duplicate(XSDateTime other)
  {
    allocate(other.m_length);

    System.arraycopy(other.m_source, other.m_offset, this.m_source, this.m_offset, other.m_length);

    this.m_isDirty = other.m_isDirty;
    // A dirty source has stale offsets and fields, so only the text comes over and this value
    // reparses it on demand; otherwise offsets, fields and the cached instant are copied too.
    if (this.m_isDirty)
      return;
    ensureOffsets();
    System.arraycopy(other.m_offsets, 0, this.m_offsets, 0, this.m_offsets.length);
    this.m_year = other.m_year;
    this.m_month = other.m_month;
    this.m_day = other.m_day;
    this.m_hour = other.m_hour;
    this.m_minute = other.m_minute;
    this.m_second = other.m_second;
    this.m_millis = other.m_millis;
    this.m_timeZone = other.m_timeZone;
    this.m_dateTime = other.m_dateTime;
    this.m_comparable = other.m_comparable;
  }

  /**
   * Returns one raw m_offsets entry, a start position or a length, chosen by the index constants
   * above; ensureComparable runs first so the entries match the current text.
   */
  public final int get(int position) {
    ensureComparable();
    assert ((position >= 0) && (position < this.m_offsets.length)) : new StringBuffer().append("XSDateTime::get(): component unknown ").append(position).toString();
    return this.m_offsets[position];
  }

  /**
   * Serializes three binary fields one after another: the day count DateHelper.inEpochDays gives
   * for the date as a NativeInteger, the time of day in milliseconds as a NativeInteger, and the
   * zone offset in minutes as a NativeShort. The IOException branch returns null after an
   * assertion that fails only when assertions are enabled.
   */
  public byte[] toNativeBytes()
  {
    try
    {
      ensureComparable();

      NativeInteger epochDays = new NativeInteger((int)DateHelper.inEpochDays(this.m_year, this.m_month, this.m_day));

      NativeInteger timeMills = new NativeInteger((int)DateHelper.getTimeInMilliseconds(this.m_hour, this.m_minute, this.m_second, this.m_millis));

      NativeShort timezone = new NativeShort((short)this.m_timeZone);

      ByteArrayOutputStream output = new ByteArrayOutputStream();
      output.write(epochDays.getCanonicalForm());
      output.write(timeMills.getCanonicalForm());
      output.write(timezone.getCanonicalForm());
      output.flush();
      return output.toByteArray();
    } catch (IOException e) {
      assert (false) : "XSDateTime::toNativeBytes- Internal Error - Overflowed.";
    }
    return null;
  }

  public final void attach(Calendar calendar)
  {
    if (calendar == null) {
      makeEmpty();
    }
    else {
      // Calendar field numbers: 1 is YEAR, 2 is the zero-based MONTH, hence the +1, and 5 is
      // DAY_OF_MONTH.
      int year = calendar.get(1);
      int month = calendar.get(2) + 1;
      int day = calendar.get(5);

      // Field 10 is the 12-hour HOUR and field 9 is AM_PM, where 1 means PM, so 3 PM gives 3 + 12
      // = 15, and noon, stored as HOUR 0, gives 12.
      int hours = calendar.get(10);
      if (calendar.get(9) == 1) {
        hours += 12;
      }
      // Fields 12, 13 and 14 are MINUTE, SECOND and MILLISECOND.
      int minutes = calendar.get(12);
      int seconds = calendar.get(13);
      int milliseconds = calendar.get(14);
      // ZONE_OFFSET plus DST_OFFSET is in milliseconds and includes daylight saving time, so a
      // calendar in summer time is attached with its summer offset.
      int timeZone = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);

      // A Calendar value is always attached with an explicit zone, given in milliseconds as the
      // int attach expects.
      attach(year, month, day, hours, minutes, seconds, milliseconds, true, timeZone);
    }
  }

  /**
   * Adds a duration and writes the sum into result, which may be the start object itself, as
   * inCanonicalForm passes. Months go first, then seconds carry into minutes, hours and days, and
   * finally the day is walked across month ends. An OverflowException from a getter, raised for a
   * long year text or fractional seconds, reruns the same steps on BigDecimal values.
   */
  public static XSDateTime add(XSDateTime result, XSDateTime startingDateTime, XSDuration duration)
  {
    assert (result != null) : "XSDateTime::add(): result is null.";
    assert (startingDateTime != null) : "XSDateTime::add(): dateTime is null.";
    assert (duration != null) : "XSDateTime::add(): duration is null.";
    try
    {
      int startingYear = startingDateTime.getYears();
      int startingMonth = startingDateTime.getMonths();
      int startingDay = startingDateTime.getDays();
      int startingHour = startingDateTime.getHours();
      int startingMinutes = startingDateTime.getMinutes();
      int startingSeconds = startingDateTime.getSeconds();

      // Duration parts are taken as magnitudes with a separate sign, so each is negated here when
      // the duration is negative.
      long sign = duration.isNegative() ? -1L : 1L;
      long durationYears = sign * duration.getYears();
      long durationMonths = sign * duration.getMonths();
      long durationDays = sign * duration.getDays();
      long durationHours = sign * duration.getHours();
      long durationMinutes = sign * duration.getMinutes();
      long durationSeconds = sign * duration.getSeconds();

      // Months are made zero-based before the floor modulo so that December stays 12. For example,
      // month 11 plus 3 months gives 13, so the month is 13 mod 12 + 1 = 2 and one year is carried.
      long lTemp = startingMonth + durationMonths - 1L;
      int resultMonth = (int)(Math.floorMod(lTemp, 12L) + 1L);
      long carry = Math.floorDiv(lTemp, 12L);
      long resultYear = startingYear + durationYears + carry;

      // Floor division keeps every remainder in range: 23:59:30 plus 45 seconds gives 75 seconds,
      // so 15 seconds with carry 1; minutes 59 + 1 = 60 give 0 with carry 1; hour 23 + 1 = 24
      // gives 0 and carries one day into the day sum.
      lTemp = startingSeconds + durationSeconds;
      int resultSeconds = (int)Math.floorMod(lTemp, 60L);
      carry = Math.floorDiv(lTemp, 60L);
      lTemp = startingMinutes + durationMinutes + carry;
      int resultMinutes = (int)Math.floorMod(lTemp, 60L);
      carry = Math.floorDiv(lTemp, 60L);
      lTemp = startingHour + durationHours + carry;
      int resultHour = (int)Math.floorMod(lTemp, 24L);
      carry = Math.floorDiv(lTemp, 24L);

      // The starting day is clamped to the result month's length before days are added, so
      // 2023-01-31 plus one month becomes February 28, not a date spilling into March.
      long daysInMonths = DateHelper.daysInMonth((int)resultYear, resultMonth);
      long possibleStartingDay = startingDay > daysInMonths ? daysInMonths : startingDay;

      long resultDay = possibleStartingDay + durationDays + carry;

      // Each pass moves exactly one month until the day fits: below 1 it adds the previous month's
      // length and steps back, above the month length it subtracts the current month's length and
      // steps forward, redoing the year carry with the same floor arithmetic.
      while ((resultDay < 1L) || (resultDay > daysInMonths))
      {
        if (resultDay < 1L) {
          // (resultMonth + 10) % 12 + 1 is the previous month: 3 gives 2 and 1 gives 12; for 1 the
          // length is looked up in the current year, and December's length does not depend on the
          // year.
          resultDay += DateHelper.daysInMonth((int)resultYear, (resultMonth + 10) % 12 + 1);
          carry = -1L;
        } else {
          resultDay -= DateHelper.daysInMonth((int)resultYear, resultMonth);
          carry = 1L;
        }
        lTemp = resultMonth + carry - 1L;
        resultMonth = (int)(Math.floorMod(lTemp, 12L) + 1L);
        resultYear += Math.floorDiv(lTemp, 12L);
        daysInMonths = DateHelper.daysInMonth((int)resultYear, resultMonth);
      }
      // Milliseconds are 0 because this path runs only when getSeconds returned whole seconds; the
      // starting zone is kept and scaled from minutes to the milliseconds this attach expects.
      result.attach((int)resultYear, resultMonth, (int)resultDay, resultHour, resultMinutes, resultSeconds, 0, startingDateTime.hasExplicitTimeZone(), startingDateTime.m_timeZone * 60000);
      return result;
    }
    catch (OverflowException e)
    {
      // Decimal fallback: the same steps on exact values read from the text, so long years and
      // fractional seconds are not narrowed; seconds stay a BigDecimal and go to the decimal
      // attach.
      BigDecimal startingYear = startingDateTime.getYearsDecimal();
      BigDecimal startingSeconds = startingDateTime.getSecondsDecimal();
      BigDecimal startingMonth = startingDateTime.getMonthsDecimal();
      BigDecimal startingDay = startingDateTime.getDaysDecimal();
      BigDecimal startingHour = startingDateTime.getHoursDecimal();
      BigDecimal startingMinutes = startingDateTime.getMinutesDecimal();

      BigDecimal sign = duration.isNegative() ? Arithmetic._NEG_1_ : Arithmetic._1_;
      BigDecimal durationYears = duration.getYearsDecimal().multiply(sign);
      BigDecimal durationMonths = duration.getMonthsDecimal().multiply(sign);
      BigDecimal durationDays = duration.getDaysDecimal().multiply(sign);
      BigDecimal durationHours = duration.getHoursDecimal().multiply(sign);
      BigDecimal durationMinutes = duration.getMinutesDecimal().multiply(sign);
      BigDecimal durationSeconds = duration.getSecondsDecimal().multiply(sign);

      BigDecimal lTemp = durationMonths.add(startingMonth).subtract(Arithmetic._1_);

      // Scale 0 with rounding mode 3 (ROUND_FLOOR) rounds toward negative infinity, matching the
      // floor division of the fast path.
      BigDecimal carry = lTemp.divide(Arithmetic._12_, 0, 3);

      // The floored quotient from the line above is passed in with the divisor, so month and carry
      // come from the same division.
      int resultMonth = Arithmetic.moduloInt(lTemp, Arithmetic._12_, carry) + 1;

      BigDecimal resultYear = startingYear.add(durationYears).add(carry);

      lTemp = startingSeconds.add(durationSeconds);
      carry = lTemp.divide(Arithmetic._60_, 0, 3);

      BigDecimal resultSeconds = Arithmetic.modulo(lTemp, Arithmetic._60_, carry);

      lTemp = startingMinutes.add(durationMinutes.add(carry));
      carry = lTemp.divide(Arithmetic._60_, 0, 3);
      int resultMinutes = Arithmetic.moduloInt(lTemp, Arithmetic._60_, carry);

      lTemp = startingHour.add(durationHours).add(carry);
      carry = lTemp.divide(Arithmetic._24_, 0, 3);
      int resultHour = Arithmetic.moduloInt(lTemp, Arithmetic._24_, carry);

      // intValue narrows the year for the month-length lookup only; the full BigDecimal year is
      // what the decimal attach writes.
      BigDecimal daysInMonths = new BigDecimal(DateHelper.daysInMonth(resultYear.intValue(), resultMonth));

      BigDecimal possibleStartingDay = startingDay.compareTo(daysInMonths) > 0 ? daysInMonths : startingDay;

      BigDecimal resultDay = possibleStartingDay.add(durationDays).add(carry);

      while ((resultDay.compareTo(Arithmetic._1_) < 0) || (resultDay.compareTo(daysInMonths) > 0))
      {
        if (resultDay.compareTo(Arithmetic._1_) < 0) {
          resultDay = resultDay.add(new BigDecimal(DateHelper.daysInMonth(resultYear.intValue(), (resultMonth + 10) % 12 + 1)));
          carry = Arithmetic._NEG_1_;
        } else {
          resultDay = resultDay.subtract(new BigDecimal(DateHelper.daysInMonth(resultYear.intValue(), resultMonth)));
          carry = Arithmetic._1_;
        }
        lTemp = new BigDecimal(resultMonth).add(carry).subtract(Arithmetic._1_);
        carry = lTemp.divide(Arithmetic._12_, 0, 3);
        resultMonth = Arithmetic.moduloInt(lTemp, Arithmetic._12_, carry) + 1;
        resultYear = resultYear.add(carry);
        daysInMonths = new BigDecimal(DateHelper.daysInMonth(resultYear.intValue(), resultMonth));
      }

      // This attach takes the zone in minutes, so m_timeZone is passed unscaled, unlike the int
      // path.
      result.attach(resultYear, resultMonth, resultDay.intValue(), resultHour, resultMinutes, resultSeconds, startingDateTime.hasExplicitTimeZone(), startingDateTime.m_timeZone);

      return result;
    }
  }

  /**
   * Whole seconds from the int fields. Throws OverflowException when the text has a '.' fraction
   * or the decimal attach set the fraction mark, which is the signal add uses to switch to
   * BigDecimal arithmetic.
   */
  public final int getSeconds()
    throws OverflowException
  {
    if (this.m_isDirty) {
      parse();
    }
    if (!this.m_comparable) {
      ensureComparable();
    }

    if ((this.m_isSecondsFraction) || (this.m_offsets[12] != -1)) {
      throw new OverflowException();
    }
    return this.m_second;
  }

  /**
   * Like the hour, day and month getters below, it parses and reads fields on demand and, unlike
   * getYears and getSeconds, has no overflow check.
   */
  public final int getMinutes()
  {
    if (this.m_isDirty) {
      parse();
    }
    if (!this.m_comparable) {
      ensureComparable();
    }

    return this.m_minute;
  }

  public final int getHours()
  {
    if (this.m_isDirty) {
      parse();
    }
    if (!this.m_comparable) {
      ensureComparable();
    }

    return this.m_hour;
  }

  public final int getDays()
  {
    if (this.m_isDirty) {
      parse();
    }
    if (!this.m_comparable) {
      ensureComparable();
    }

    return this.m_day;
  }

  public final int getMonths()
  {
    if (this.m_isDirty) {
      parse();
    }
    if (!this.m_comparable) {
      ensureComparable();
    }

    return this.m_month;
  }

  /**
   * Throws OverflowException when the year text, sign included, is longer than 10 characters,
   * sending add to BigDecimal arithmetic; shorter years come from the int field.
   */
  public final int getYears()
    throws OverflowException
  {
    if (this.m_isDirty) {
      parse();
    }
    if (!this.m_comparable) {
      ensureComparable();
    }

    if (this.m_offsets[1] > 10) {
      throw new OverflowException();
    }
    return this.m_year;
  }

  /**
   * Exact seconds built from the text, fraction included: for "05.25" the length is 2 seconds
   * digits plus 1 for the '.' plus 2 fraction digits, 5 in all. Only offsets are needed, so
   * ensureComparable is not run; an absent part gives zero.
   */
  public final BigDecimal getSecondsDecimal()
  {
    if (this.m_isDirty) {
      parse();
    }

    if (this.m_offsets[10] != -1) {
      return new BigDecimal(new String(this.m_source, this.m_offsets[10], this.m_offsets[11] + (this.m_offsets[12] == -1 ? 0 : this.m_offsets[13] + 1)));
    }

    return Arithmetic._0_;
  }

  /**
   * Same pattern as getSecondsDecimal: the characters between the recorded start and length become
   * a BigDecimal, or zero when the part is absent.
   */
  public final BigDecimal getMinutesDecimal()
  {
    if (this.m_isDirty) {
      parse();
    }

    if (this.m_offsets[8] != -1) {
      return new BigDecimal(new String(this.m_source, this.m_offsets[8], this.m_offsets[9]));
    }

    return Arithmetic._0_;
  }

  public final BigDecimal getHoursDecimal()
  {
    if (this.m_isDirty) {
      parse();
    }

    if (this.m_offsets[6] != -1) {
      return new BigDecimal(new String(this.m_source, this.m_offsets[6], this.m_offsets[7]));
    }

    return Arithmetic._0_;
  }

  public final BigDecimal getDaysDecimal()
  {
    if (this.m_isDirty) {
      parse();
    }

    if (this.m_offsets[4] != -1) {
      return new BigDecimal(new String(this.m_source, this.m_offsets[4], this.m_offsets[5]));
    }

    return Arithmetic._0_;
  }

  public final BigDecimal getMonthsDecimal()
  {
    if (this.m_isDirty) {
      parse();
    }

    if (this.m_offsets[2] != -1) {
      return new BigDecimal(new String(this.m_source, this.m_offsets[2], this.m_offsets[3]));
    }

    return Arithmetic._0_;
  }

  /**
   * The year text may start with '-', which BigDecimal reads as negative, and no length limit
   * applies, so add's decimal branch can use years getYears rejects.
   */
  public final BigDecimal getYearsDecimal()
  {
    if (this.m_isDirty) {
      parse();
    }

    if (this.m_offsets[0] != -1) {
      return new BigDecimal(new String(this.m_source, this.m_offsets[0], this.m_offsets[1]));
    }

    return Arithmetic._0_;
  }

  /**
   * Computes the UTC instant lazily: DateHelper.inMilliseconds turns the wall-clock fields into
   * milliseconds and the zone offset is subtracted, so 10:00+02:00 and 08:00Z give the same value.
   * Only the first three fraction digits count, scaled as described at MULTIPLIER.
   */
  public final long getDateTime()
  {
    if (this.m_isDirty || (this.m_dateTime == 0L))
    {
      if (this.m_isDirty) {
        parse();
      }
      ensureComparable();

      int length = Math.min(3, this.m_offsets[13]);
      int milliseconds = length == 0 ? 0 : SimpleIntParser.parseInt(this.m_source, this.m_offsets[12], length);

      if ((length > 0) && (length < 3)) {
        milliseconds *= MULTIPLIER[length];
      }
      // m_timeZone is in minutes, hence the 60000 factor; a value without a zone has offset 0 and
      // is counted as UTC.
      this.m_dateTime = (DateHelper.inMilliseconds(this.m_year, this.m_month, this.m_day, this.m_hour, this.m_minute, this.m_second, milliseconds) - this.m_timeZone * 60000);
    }

    return this.m_dateTime;
  }

  /**
   * The year goes to result as text, sign included, so no int conversion happens here and years of
   * any length pass through.
   */
  public final void getYear(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      result.attach(this.m_source, this.m_offsets[0], this.m_offsets[1]);
    }
  }

  public final void getMonth(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      result.attach(this.m_source, this.m_offsets[2], this.m_offsets[3]);
    }
  }

  public final void getDay(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      result.attach(this.m_source, this.m_offsets[4], this.m_offsets[5]);
    }
  }

  public final void getHour(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      result.attach(this.m_source, this.m_offsets[6], this.m_offsets[7]);
    }
  }

  public final void getMinute(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      result.attach(this.m_source, this.m_offsets[8], this.m_offsets[9]);
    }
  }

  /**
   * Seconds as a decimal: a fraction adds its digit count plus one for the '.', and nothing is
   * added when offsets[12] is -1.
   */
  public final void getSecond(XSDecimal result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      int msLength = this.m_offsets[12] == -1 ? 0 : this.m_offsets[13] + 1;

      result.attach(this.m_source, this.m_offsets[10], this.m_offsets[11] + msLength);
    }
  }

  /**
   * Whole seconds only; any fraction in the text is left out.
   */
  public final void getSecond(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      result.attach(this.m_source, this.m_offsets[10], this.m_offsets[11]);
    }
  }

  /**
   * The UTC instant from getDateTime as an integer count of milliseconds, or empty for an empty
   * value.
   */
  public final void getAsMilliseconds(XSInteger result)
    throws TLException
  {
    if (isEmpty())
      result.makeEmpty();
    else
      result.attachInteger(getDateTime());
  }

  /**
   * The raw fraction digits, not scaled: "12:00:00.5" yields 5, whereas getDateTime counts it as
   * 500 ms. Empty when there is no fraction.
   */
  public final void getMillisecond(XSInteger result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else {
      if (this.m_isDirty) {
        parse();
      }
      if (this.m_offsets[12] == -1)
        result.makeEmpty();
      else
        result.attach(this.m_source, this.m_offsets[12], this.m_offsets[13]);
    }
  }

  /**
   * Empty both for an empty value and for one without an explicit zone; otherwise DateHelper
   * builds the duration from the zone text starting at offsets[14].
   */
  public final void getTimezone(XSDayTimeDuration result)
  {
    if (isEmpty()) {
      result.makeEmpty();
    } else if (hasExplicitTimeZone()) {
      DateHelper.attachTimezone(result, this.m_source, this.m_offsets[14]);
    }
    else
      result.makeEmpty();
  }

  /**
   * Offset in minutes, positive for '+'; 0 both for 'Z' and for no zone, which hasExplicitTimeZone
   * tells apart.
   */
  public final int getTimeZoneOffset()
  {
    ensureComparable();
    return this.m_timeZone;
  }

  /**
   * Locates the parts of text taken to be well formed, without checking it; validate is the
   * checking counterpart. A DateHelper template, chosen by a leading '-', gives default positions
   * and lengths, and only a longer year, an optional fraction and an optional zone are found by
   * scanning. The int fields are untouched; m_comparable is cleared so ensureComparable rereads
   * them.
   */
  final void parse()
  {
    if (this.m_offsets == null)
      this.m_offsets = new int[OFFSETS_LENGTH];
    int offset = leftTrim();

    int end = rightTrim() + 1;

    int[] dateTimeOffsets = this.m_source[offset] == '-' ? DateHelper.OFFSETS_NEGATIVE_DATETIME : DateHelper.OFFSETS_DATETIME;

    int i = 0;
    // Copies the six pairs for year through seconds: starts are moved by the trimmed start of the
    // text, lengths are taken as given.
    for (i = 0; i < 12; i += 2)
    {
      this.m_offsets[i] = (dateTimeOffsets[i] + offset);
      this.m_offsets[(i + 1)] = dateTimeOffsets[(i + 1)];
    }
    // years with more than the default number of digits shift all following components
    if (this.m_source[(this.m_offsets[2] - 1)] != '-') {
      // Worked case: a year one digit longer than the template leaves the template's month start
      // on the '-', so yearEnd equals offsets[2], extraOffset is 1, the year length grows by 1 and
      // every later start moves one place right.
      int yearEnd = Strings.indexOf(this.m_source, '-', this.m_offsets[2]);

      int extraOffset = yearEnd - this.m_offsets[2] + 1;

      this.m_offsets[1] += extraOffset;
      this.m_offsets[2] += extraOffset;
      this.m_offsets[4] += extraOffset;
      this.m_offsets[6] += extraOffset;
      this.m_offsets[8] += extraOffset;
      this.m_offsets[10] += extraOffset;
    }

    // What follows the seconds digits is a '.' fraction, a zone or nothing; the fraction length
    // counts only digits, so ".5Z" records one digit and leaves i on the 'Z'.
    i = this.m_offsets[10] + this.m_offsets[11];
    if ((i < end) && (this.m_source[i] == '.'))
    {
      this.m_offsets[12] = (++i);
      while ((i < end) && (CharacterClasses.isDigit(this.m_source[i])))
        i++;
      this.m_offsets[13] = (i - this.m_offsets[12]);
    } else {
      this.m_offsets[12] = -1;
      this.m_offsets[13] = -1;
    }
    // Everything left up to the trimmed end is the zone text, for example "Z" with length 1 or
    // "+05:30" with length 6.
    if (i < end) {
      this.m_offsets[14] = i;
      this.m_offsets[15] = (end - i);
    } else {
      this.m_offsets[14] = -1;
      this.m_offsets[15] = -1;
    }
    this.m_isDirty = false;
    this.m_comparable = false;
  }

  /**
   * Checks the text and fills m_offsets in one pass: date, a required 'T', time, then an optional
   * zone. Cached state is reset first so nothing read from earlier text is reused; the int fields
   * are read later by ensureComparable.
   */
  public final boolean validate()
  {
    this.m_isDirty = false;
    this.m_comparable = false;
    this.m_dateTime = 0L;

    int offset = leftTrim();
    // A -1 from leftTrim rejects the value before any offsets are written.
    if (offset == -1) {
      return false;
    }
    if (this.m_offsets == null) {
      this.m_offsets = new int[OFFSETS_LENGTH];
    }
    int end = rightTrim() + 1;

    boolean valid = DateHelper.validateDate(this.m_source, offset, end - offset, this.m_offsets);
    if (valid) {
      offset = this.m_offsets[4] + this.m_offsets[5];
      // Text with no 'T' after the day has no time part and fails here.
      if ((offset < end) && (this.m_source[offset] == 'T')) {
        offset++;
        valid = DateHelper.validateTime(this.m_source, offset, end - offset, this.m_offsets, 6);
        if (valid) {
          // The zone, if any, starts right after the fraction when there is one, else right after
          // the seconds digits.
          offset = this.m_offsets[12] == -1 ? this.m_offsets[10] + this.m_offsets[11] : this.m_offsets[12] + this.m_offsets[13];
          if (offset < end)
            valid = DateHelper.validateTimeZone(this.m_source, offset, end - offset, this.m_offsets, 14);
          else {
            this.m_offsets[14] = -1;
            this.m_offsets[15] = 0;
          }
        }
      } else {
        valid = false;
      }
    }
    return valid;
  }

  /**
   * Attaches wall-clock milliseconds plus a zone offset in milliseconds: attachTimestamp writes
   * the fields of dateTime as they stand and reserves six characters for a zone, m_dateTime
   * becomes the UTC instant, and the zone text follows the seconds or fraction. A value reading
   * 10:00 with offset 7200000 becomes "...T10:00:00+02:00" with m_dateTime two hours earlier.
   */
  public void attach(long dateTime, int timeZone)
  {
    attachTimestamp(dateTime, true);
    this.m_dateTime -= timeZone;
    this.m_timeZone = timeZone / 60000;

    assert (this.m_offsets != null) : "XSDateTime::attach(): prior call to attach should have allocated m_offsets.";

    assert ((this.m_offsets[10] != -1) && (this.m_offsets[11] != -1)) : "XSDateTime::attach(): no seconds offsets.";
    int offset;
    if (this.m_offsets[12] != -1) {
      offset = this.m_offsets[12] + this.m_offsets[13];
    }
    else {
      offset = this.m_offsets[10] + this.m_offsets[11];
    }

    // A zero offset is written as 'Z', one of the six reserved characters, so m_length drops by 5.
    if (timeZone == 0)
    {
      this.m_offsets[14] = offset;
      this.m_offsets[15] = 1;

      this.m_source[offset] = 'Z';
      this.m_length -= 5;
    }
    else {
      this.m_offsets[14] = offset;
      this.m_offsets[15] = 6;

      // The sign is written from m_timeZone below, so only the magnitude is needed: 19800000 ms is
      // 330 minutes, written as hours 05 and minutes 30.
      timeZone = Math.abs(timeZone);
      int minutes = timeZone / 60000;
      int mins = minutes % 60;
      int hr = minutes / 60;

      this.m_source[(offset++)] = (this.m_timeZone < 0 ? '-' : '+');

      this.m_source[(offset++)] = (char)(hr / 10 + 48);
      this.m_source[(offset++)] = (char)(hr % 10 + 48);
      this.m_source[(offset++)] = ':';

      this.m_source[(offset++)] = (char)(mins / 10 + 48);
      this.m_source[offset] = (char)(mins % 10 + 48);
    }
  }

  /**
   * Attaches the instant's fields with no zone and no space reserved for one.
   */
  public final void attach(long dateTime)
  {
    attachTimestamp(dateTime, false);
  }

  /**
   * Builds the text from separate int fields, with rawOffset a zone offset in milliseconds. The
   * buffer is sized exactly first, each part is written with its offsets recorded, and the value
   * is marked parsed. The zone text is written only when hasTimeZone is true, but m_timeZone takes
   * rawOffset either way. Milliseconds must be below 1000.
   */
  public final void attach(int year, int month, int day, int hour, int minute, int second, int milliseconds, boolean hasTimeZone, int rawOffset)
  {
    assert (milliseconds < 1000) : "XSDateTime::attach(): milliseconds not normalized.";

    ensureOffsets();

    // 15 is the fixed part "-MM-DDThh:mm:ss"; the year width and the optional fraction and zone
    // are added below.
    int length = 15;

    // The year is at least 4 characters wide, or 5 for a negative year so the sign fits before
    // four digits; wider years take their width from Arithmetic.countDigits.
    this.m_offsets[1] = Math.max(year < 0 ? 5 : 4, Arithmetic.countDigits(year));
    length += this.m_offsets[1];

    int lastMillisecond = -1;
    int secondToLastMillisecond = -1;
    int thirdToLastMillisecond = -1;

    // The fraction drops trailing zeros: 500 ms is ".5" (2 characters), 250 is ".25" and 125 is
    // ".125", each counted with its '.'.
    if (milliseconds != 0)
    {
      lastMillisecond = milliseconds % 10;
      secondToLastMillisecond = milliseconds / 10 % 10;
      thirdToLastMillisecond = milliseconds / 100;
      length += 1 + (lastMillisecond == 0 ? (secondToLastMillisecond == 0 ? 1 : 2) : 3);
    }

    if (hasTimeZone) {
      // A zero offset takes one character for 'Z', any other six for "+hh:mm".
      length += (rawOffset == 0 ? 1 : 6);
    }
    allocate(length);

    this.m_year = year;
    this.m_month = month;
    this.m_day = day;
    this.m_hour = hour;
    this.m_minute = minute;
    this.m_second = second;
    this.m_millis = milliseconds;
    this.m_timeZone = (rawOffset / 60000);
    // This value is replaced by 0 at the end of the method, so getDateTime recomputes the instant
    // from the written fields.
    this.m_dateTime = (DateHelper.inMilliseconds(year, month, day, hour, minute, second, milliseconds) + rawOffset);

    int offset = this.m_offset;
    this.m_offsets[0] = offset;
    if (year < 0L) {
      this.m_source[(offset++)] = '-';
      year = -year;
    }

    // Digits go from the right end of the year field toward its start, so zero padding falls out:
    // 987 in a width of 4 writes 7, 8, 9 and then 0, giving "0987".
    for (int i = this.m_offsets[0] + this.m_offsets[1] - 1; i >= offset; i--) {
      this.m_source[i] = (char)(year % 10 + 48);
      year /= 10;
    }

    // For a negative year offset is already past the sign, so one is subtracted to land just after
    // the year field.
    offset += this.m_offsets[1] - (this.m_year < 0 ? 1 : 0);
    this.m_source[(offset++)] = '-';

    this.m_offsets[2] = offset;
    this.m_offsets[3] = 2;

    this.m_source[(offset++)] = (char)(month / 10 + 48);
    this.m_source[(offset++)] = (char)(month % 10 + 48);
    this.m_source[(offset++)] = '-';

    this.m_offsets[4] = offset;
    this.m_offsets[5] = 2;

    this.m_source[(offset++)] = (char)(day / 10 + 48);
    this.m_source[(offset++)] = (char)(day % 10 + 48);
    this.m_source[(offset++)] = 'T';

    this.m_offsets[6] = offset;
    this.m_offsets[7] = 2;

    this.m_source[(offset++)] = (char)(hour / 10 + 48);
    this.m_source[(offset++)] = (char)(hour % 10 + 48);
    this.m_source[(offset++)] = ':';

    this.m_offsets[8] = offset;
    this.m_offsets[9] = 2;

    this.m_source[(offset++)] = (char)(minute / 10 + 48);
    this.m_source[(offset++)] = (char)(minute % 10 + 48);
    this.m_source[(offset++)] = ':';

    this.m_offsets[10] = offset;
    this.m_offsets[11] = 2;

    this.m_source[(offset++)] = (char)(second / 10 + 48);
    this.m_source[(offset++)] = (char)(second % 10 + 48);

    // The hundreds digit is always written; the tens digit when it or the units digit is nonzero;
    // the units digit only when nonzero, so 40 ms gives ".04" and 7 ms gives ".007".
    if (milliseconds != 0)
    {
      this.m_source[(offset++)] = '.';

      this.m_offsets[12] = offset;

      this.m_source[(offset++)] = (char)(thirdToLastMillisecond + 48);

      if ((secondToLastMillisecond != 0) || (lastMillisecond != 0))
      {
        this.m_source[(offset++)] = (char)(secondToLastMillisecond + 48);
      }

      if (lastMillisecond != 0)
      {
        this.m_source[(offset++)] = (char)(lastMillisecond + 48);
      }

      this.m_offsets[13] = (offset - this.m_offsets[12]);
    } else {
      this.m_offsets[12] = -1;
      this.m_offsets[13] = -1;
    }

    if (hasTimeZone) {
      this.m_offsets[14] = offset;

      if (rawOffset == 0)
      {
        this.m_offsets[15] = 1;
        this.m_source[offset] = 'Z';
      }
      else {
        this.m_offsets[15] = 6;
        if (rawOffset < 0) {
          rawOffset = -rawOffset;
          this.m_source[(offset++)] = '-';
        }
        else {
          this.m_source[(offset++)] = '+';
        }

        // Milliseconds become minutes, then hours and minutes: 19800000 ms is 330 minutes, written
        // as "05:30".
        rawOffset /= 60000;
        int hr = rawOffset / 60;
        int mins = rawOffset % 60;

        this.m_source[(offset++)] = (char)(hr / 10 + 48);
        this.m_source[(offset++)] = (char)(hr % 10 + 48);
        this.m_source[(offset++)] = ':';

        this.m_source[(offset++)] = (char)(mins / 10 + 48);
        this.m_source[offset] = (char)(mins % 10 + 48);
      }
    } else {
      this.m_offsets[14] = -1;
      this.m_offsets[15] = -1;
    }
    this.m_isDirty = false;
    this.m_dateTime = 0L;
  }

  /**
   * Decimal variant used by add when the year or the seconds do not fit the int path; rawOffset is
   * in minutes.
   */
  public final void attach(BigDecimal year, int month, int day, int hour, int minute, BigDecimal second, boolean hasTimeZone, int rawOffset)
  {
    assert (year != null) : "XSDateTime::attach(): year is null.";
    assert (second != null) : "XSDateTime::attach(): seconds is null.";

    String yearString = year.toString();
    int yearStringLength = yearString.length();

    // stripTrailingZeros with toPlainString gives the shortest exact text without an exponent, so
    // 5.250 becomes "5.25" and 30 stays "30".
    String secondString = second.stripTrailingZeros().toPlainString();
    int secondStringLength = secondString.length();

    ensureOffsets();

    // 13 is the fixed part "-MM-DDThh:mm:"; the seconds text and a possible leading zero are added
    // below.
    int length = 13;

    int negative = yearString.charAt(0) == '-' ? 1 : 0;

    this.m_offsets[1] = Math.max(yearStringLength - negative, 4 + negative);

    length += this.m_offsets[1];
    // Seconds below 10 get one leading zero, so 5.25 takes 4 + 1 = 5 characters as "05.25".
    length += secondStringLength + (second.compareTo(BigDecimal.TEN) < 0 ? 1 : 0);

    if (hasTimeZone) {
      length += (rawOffset == 0 ? 1 : 6);
    }
    allocate(length);

    // BigDecimal.intValue drops the fraction and keeps only the low-order 32 bits, so m_year is
    // exact only for years that fit an int; the text holds the full year.
    this.m_year = year.intValue();
    this.m_month = month;
    this.m_day = day;
    this.m_hour = hour;
    this.m_minute = minute;
    this.m_second = second.intValue();
    // The fraction is rounded to milliseconds through float arithmetic: 5.25 gives (5.25 - 5) *
    // 1000 + 0.5 = 250.5, truncated to 250.
    this.m_millis = (int)((second.floatValue() - this.m_second) * 1000.0F + 0.5D);
    // Makes getSeconds throw, so later additions from this value take the decimal path.
    this.m_isSecondsFraction = true;
    // Minutes here, unlike the int attach, whose rawOffset is in milliseconds.
    this.m_timeZone = rawOffset;
    this.m_dateTime = 0L;

    int dst = this.m_offset;
    this.m_offsets[0] = dst;

    // Years shorter than 4 characters are zero padded after any sign: for "987" one '0' is written
    // and the digits follow, giving "0987".
    if (yearStringLength < 4)
    {
      if (negative > 0) {
        this.m_source[dst] = '-';
        dst++;
      }

      for (int i = yearStringLength; i < 4; i++) {
        this.m_source[dst] = '0';
        dst++;
      }
    }

    yearString.getChars(negative, yearStringLength - negative, this.m_source, dst);

    dst += yearStringLength;
    this.m_source[(dst++)] = '-';

    this.m_offsets[2] = dst;
    this.m_offsets[3] = 2;

    this.m_source[(dst++)] = (char)(month / 10 + 48);
    this.m_source[(dst++)] = (char)(month % 10 + 48);
    this.m_source[(dst++)] = '-';

    this.m_offsets[4] = dst;
    this.m_offsets[5] = 2;

    this.m_source[(dst++)] = (char)(day / 10 + 48);
    this.m_source[(dst++)] = (char)(day % 10 + 48);
    this.m_source[(dst++)] = 'T';

    this.m_offsets[6] = dst;
    this.m_offsets[7] = 2;

    this.m_source[(dst++)] = (char)(hour / 10 + 48);
    this.m_source[(dst++)] = (char)(hour % 10 + 48);
    this.m_source[(dst++)] = ':';

    this.m_offsets[8] = dst;
    this.m_offsets[9] = 2;

    this.m_source[(dst++)] = (char)(minute / 10 + 48);
    this.m_source[(dst++)] = (char)(minute % 10 + 48);
    this.m_source[(dst++)] = ':';

    this.m_offsets[10] = dst;
    this.m_offsets[11] = 2;

    // Three shapes of seconds text: one digit ("5" becomes "05", no fraction); one digit and a
    // fraction ("5.25" becomes "05.25", the fraction starting two places after the copied text's
    // start); or two digits with an optional fraction ("12" has length minus 3 of -1, so no
    // fraction; "12.5" has one fraction digit).
    if (secondStringLength == 1) {
      this.m_source[(dst++)] = '0';
      this.m_source[(dst++)] = secondString.charAt(0);
      this.m_offsets[12] = -1;
      this.m_offsets[13] = -1;
    }
    else if (secondString.charAt(1) == '.') {
      this.m_source[(dst++)] = '0';
      secondString.getChars(0, secondStringLength, this.m_source, dst);

      this.m_offsets[12] = (dst + 2);
      this.m_offsets[13] = (secondStringLength - 2);

      dst += secondStringLength;
    }
    else {
      secondString.getChars(0, secondStringLength, this.m_source, dst);

      this.m_offsets[13] = (secondStringLength - 3);
      this.m_offsets[12] = (this.m_offsets[13] != -1 ? dst + 3 : -1);
      dst += secondStringLength;
    }

    if (hasTimeZone) {
      this.m_offsets[14] = dst;
      if (rawOffset == 0) {
        this.m_offsets[15] = 1;
        this.m_source[dst] = 'Z';
      }
      else {
        this.m_offsets[15] = 6;
        if (rawOffset < 0) {
          rawOffset = -rawOffset;
          this.m_source[(dst++)] = '-';
        }
        else {
          this.m_source[(dst++)] = '+';
        }

        // rawOffset is already in minutes and made positive above, so -330 gives '-' followed by
        // "05:30".
        int hr = rawOffset / 60;
        int mins = rawOffset % 60;

        this.m_source[(dst++)] = (char)(hr / 10 + 48);
        this.m_source[(dst++)] = (char)(hr % 10 + 48);
        this.m_source[(dst++)] = ':';

        this.m_source[(dst++)] = (char)(mins / 10 + 48);
        this.m_source[dst] = (char)(mins % 10 + 48);
      }
    } else {
      this.m_offsets[14] = -1;
      this.m_offsets[15] = -1;
    }
    this.m_isDirty = false;
    this.m_dateTime = 0L;
  }

  /**
   * Attaches the given zone: the current text is copied into a freshly allocated buffer, the zone
   * is appended after it, and m_timeZone becomes the signed minutes. The wall-clock fields and
   * digits are not shifted. An empty duration instead removes any zone by cutting its characters
   * off the end of the length.
   */
  public void adjustToTimezone(XSDayTimeDuration timezone)
  {
    assert (timezone != null) : "XSDateTime::adjustToTimezone(): timeZone is null.";

    if (this.m_isDirty) {
      parse();
    }
    if (timezone.isEmpty()) {
      this.m_timeZone = 0;
      if (this.m_offsets[14] != -1) {
        this.m_length -= this.m_offsets[15];
        this.m_offsets[14] = -1;
        this.m_offsets[15] = -1;
      }
    }
    else {
      int hours;
      int minutes;
      // A zone whose hours or minutes overflow the getters ends up written as 'Z', since both
      // become 0.
      try
      {
        hours = (int)timezone.getHours();
        minutes = (int)timezone.getMinutes();
      }
      catch (OverflowException e)
      {
        hours = 0;
        minutes = 0;
      }

      boolean isNegative = timezone.isNegative();
      boolean isUtc = (hours == 0) && (minutes == 0);

      int length = this.m_length;
      char[] source = this.m_source;
      int offset = this.m_offset;

      // The old buffer, offset and length are saved first because allocate replaces m_source; the
      // text is then copied to index 0 of the new buffer and the zone written at index length.
      allocate(length + (isUtc ? 1 : 6));
      System.arraycopy(source, offset, this.m_source, 0, length);

      this.m_offsets[14] = length;
      if (isUtc) {
        this.m_offsets[15] = 1;
        this.m_source[(length++)] = 'Z';
      }
      else {
        this.m_offsets[15] = 6;
        this.m_source[(length++)] = (isNegative ? '-' : '+');
        this.m_source[(length++)] = (char)(hours / 10 + 48);
        this.m_source[(length++)] = (char)(hours % 10 + 48);
        this.m_source[(length++)] = ':';
        this.m_source[(length++)] = (char)(minutes / 10 + 48);
        this.m_source[(length++)] = (char)(minutes % 10 + 48);
      }
      // Example: a negative duration of 5 hours 30 minutes writes "-05:30" and sets m_timeZone to
      // -330.
      this.m_timeZone = isNegative ? -(hours * 60 + minutes) : hours * 60 + minutes;
      this.m_dateTime = 0L;
    }
  }

  /**
   * Always a deep copy through the copy constructor; packed is not used.
   */
  public TypedValue copyValue(boolean packed)
  {
    return new XSDateTime(this, true);
  }

  /**
   * Converts another typed value into this dateTime. The first group of type ids is attached as
   * raw text for validate to check; a date gets "T00:00:00" inserted; type id 49 gets the
   * context's current date and 'T' put in front of its text; another dateTime is reattached with
   * its offsets reused. Other ids go to illegalCast, and a non-empty result runs validateExtended,
   * plus validate while still dirty.
   */
  public void castFrom(TypedValue typedValue)
    throws TLException
  {
    if (this.m_offsets == null) {
      this.m_offsets = new int[OFFSETS_LENGTH];
    }
    int typeId = typedValue.getTypeId();
    switch (typeId)
    {
    case 57:
    case 58:
    case 2:
    case 1:
    case 4:
    case 21:
    case 29:
    case 30:
    case 31:
    case 48:
    case 50:
    case 34:
    case 3:
    case 40:
    case 43:
    case 36:
    case 20:
    case 37:
    case 39:
      // Marked dirty before attaching so the validate call after the switch checks the text; a
      // failure becomes invalidCast.
      this.m_isDirty = true;
      attach(typedValue.getArray(), typedValue.getOffset(), typedValue.getLength());
      break;
    case 14:
      XSDate date = (XSDate)typedValue;
      // Sized for the date's characters plus the 9 of TIME_ZERO, with this value's text starting
      // at index 0 of the new buffer.
      allocate(date.m_length + TIME_ZERO.length);
      this.m_offset = 0;
      this.m_length = this.m_source.length;

      date.parse();

      // the time part is inserted between the date and its time zone
      if (date.hasExplicitTimeZone()) {
        // For example "2020-05-01Z" becomes "2020-05-01T00:00:00Z".
        int length = date.get(6) - date.getOffset();

        System.arraycopy(date.m_source, date.m_offset, this.m_source, 0, length);

        System.arraycopy(TIME_ZERO, 0, this.m_source, length, TIME_ZERO.length);

        System.arraycopy(date.m_source, date.m_offset + length, this.m_source, length + TIME_ZERO.length, date.get(7));
      }
      else
      {
        // Without a zone the whole date text is copied and the midnight time appended.
        System.arraycopy(date.m_source, date.m_offset, this.m_source, 0, date.m_length);

        System.arraycopy(TIME_ZERO, 0, this.m_source, date.m_length, TIME_ZERO.length);
      }

      break;
    case 49:
      XSDate temp = new XSDate();

      TypeContext context = Context.getContext();
      context.getCurrentDate(temp);
      temp.parse();

      // The date part runs from the start of the current date's text to the end of its day digits,
      // so any zone on that date is left out.
      int dateLength = temp.m_offsets[4] + temp.m_offsets[5] - temp.m_offset;
      int timeLength = typedValue.getLength();

      allocate(dateLength + 1 + timeLength);

      System.arraycopy(temp.getArray(), temp.getOffset(), this.m_source, this.m_offset, dateLength);

      this.m_source[(this.m_offset + dateLength)] = 'T';

      // The cast value's whole text follows the 'T' unchanged.
      System.arraycopy(typedValue.getArray(), typedValue.getOffset(), this.m_source, this.m_offset + dateLength + 1, typedValue.getLength());

      break;
    case 15:
      XSDateTime otherDateTime = (XSDateTime)typedValue;
      if (otherDateTime.m_isDirty) {
        otherDateTime.parse();
      }
      // castAttach takes the other value's text; its offsets are then copied instead of being
      // found by parsing again.
      castAttach(otherDateTime, false);

      ensureOffsets();

      System.arraycopy(otherDateTime.m_offsets, 0, this.m_offsets, 0, OFFSETS_LENGTH);

      // When the text is not shared, the copied start positions are rebased by the other value's
      // base offset; lengths stay as they are.
      if (this.m_source != otherDateTime.m_source)
      {
        int offset = otherDateTime.getOffset();
        this.m_offsets[0] -= offset;
        this.m_offsets[2] -= offset;
        this.m_offsets[4] -= offset;
        this.m_offsets[6] -= offset;
        this.m_offsets[8] -= offset;
        this.m_offsets[10] -= offset;
        if (this.m_offsets[12] != -1) this.m_offsets[12] -= offset;
        if (hasExplicitTimeZone()) {
          this.m_offsets[14] -= offset;
        }
      }
      this.m_comparable = otherDateTime.m_comparable;
      break;
    default:
      illegalCast(typedValue);
    }

    // Empty results skip both checks.
    if (!isEmpty())
    {
      if ((this.m_isDirty) && 
        (!validate())) {
        invalidCast(typedValue);
      }

      // Runs for every non-empty result, including ones taken from an already parsed dateTime.
      validateExtended();
    }
  }

  /**
   * Writes the canonical lexical form: hour 24 becomes 00 of the next day, and an offset zone is
   * normalized to 'Z' with the fields shifted to UTC.
   */
  public void inCanonicalForm(TypedValue typedValue)
  {
    if (this.m_isDirty) {
      parse();
    }
    ensureOffsets();
    // Hour 24 is the first instant of the next day, so adding no time carries it into the date.
    if (isMidnight()) {
      add(this, this, new XSDuration(XSDuration.ZERO_DURATION_TIME, 0, XSDuration.ZERO_DURATION_TIME.length));
    }

    // With no zone or a 'Z' zone, the text is canonical once midnight is handled, so only a slice
    // of it is handed over.
    int zoneOffset = this.m_offsets[14];
    if ((zoneOffset == -1) || (this.m_source[zoneOffset] == 'Z'))
    {
      if (typedValue != this)
      {
        // The slice ends at the end of the zone when there is one, else at the end of the
        // fraction, else at the end of the seconds.
        int length = zoneOffset != -1 ? zoneOffset + this.m_offsets[15] - this.m_offsets[0] : this.m_offsets[12] == -1 ? this.m_offsets[10] + this.m_offsets[11] - this.m_offsets[0] : this.m_offsets[12] + this.m_offsets[13] - this.m_offsets[0];

        typedValue.attach(this.m_source, this.m_offsets[0], length);
      }
    }
    else
    {
      // Otherwise the fields are shifted to UTC. The zone characters are first replaced by a
      // single 'Z': "+05:30" is six characters, so the length drops by five. Shifted field values
      // go to canonicalForm, while the rewritten digits always go into this value's own text, to
      // which typedValue is attached at the end.
      ensureComparable();

      XSDateTime canonicalForm = this;
      if (typedValue != this)
      {
        reduceLength(this.m_length - this.m_offsets[15] + 1);
        this.m_source[this.m_offsets[14]] = 'Z';

        if (typedValue.getTypeId() == getTypeId()) {
          canonicalForm = (XSDateTime)typedValue;
          canonicalForm.duplicate(this);
          canonicalForm.m_offsets[14] = -1;
          canonicalForm.m_offsets[15] = -1;
          canonicalForm.m_timeZone = 0;
        }
      }
      else
      {
        this.m_length -= this.m_offsets[15] - 1;
        this.m_source[this.m_offsets[14]] = 'Z';
      }
      int hourDelta = 0;
      int minuteDelta = 0;

      // Worked example: "10:15+05:30" has m_timeZone 330, so minuteDelta 30 and hourDelta 5;
      // minute 15 - 30 = -15 wraps to 45 and hourDelta becomes 6; hour 10 - 6 = 4 gives 04:45Z.
      // Java's signed % and / handle negative zones: -200 gives -20 and -3.
      minuteDelta = this.m_timeZone % 60;
      hourDelta = this.m_timeZone / 60;
      canonicalForm.m_timeZone = 0;

      canonicalForm.m_minute -= minuteDelta;
      if (canonicalForm.m_minute > 59) {
        canonicalForm.m_minute -= 60;
        hourDelta--;
      }
      else if (canonicalForm.m_minute < 0) {
        canonicalForm.m_minute = (60 + canonicalForm.m_minute);
        hourDelta++;
      }
      int dOffset = this.m_offsets[8];
      this.m_source[dOffset] = (char)(canonicalForm.m_minute / 10 + 48);
      this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_minute % 10 + 48);

      int dayDelta = 0;

      // Example with a negative zone: "22:50-03:20" turns minute 50 + 20 = 70 into 10 with
      // hourDelta -4, then hour 22 + 4 = 26 into 2 with dayDelta -1, so the day moves forward one.
      canonicalForm.m_hour -= hourDelta;
      if (canonicalForm.m_hour > 23) {
        dayDelta--;
        canonicalForm.m_hour -= 24;
      }
      else if (canonicalForm.m_hour < 0) {
        dayDelta++;
        canonicalForm.m_hour = (24 + canonicalForm.m_hour);
      }
      dOffset = this.m_offsets[6];
      this.m_source[dOffset] = (char)(canonicalForm.m_hour / 10 + 48);
      this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_hour % 10 + 48);

      if (dayDelta != 0)
      {
        canonicalForm.m_day -= dayDelta;
        // Overflow moves to the 1st of the next month, and the next year after December; underflow
        // moves to the last day of the previous month. Rewritten year digits are exactly four
        // characters at the year's start.
        if (canonicalForm.m_day > DateHelper.daysInMonth(canonicalForm.m_year, canonicalForm.m_month))
        {
          canonicalForm.m_day = 1;

          canonicalForm.m_month += 1; if (canonicalForm.m_month == 13) {
            canonicalForm.m_month = 1;
            canonicalForm.m_year += 1;

            dOffset = this.m_offsets[0];
            this.m_source[dOffset] = (char)(canonicalForm.m_year / 1000 + 48);

            this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_year / 100 % 10 + 48);

            this.m_source[(dOffset + 2)] = (char)(canonicalForm.m_year / 10 % 10 + 48);

            this.m_source[(dOffset + 3)] = (char)(canonicalForm.m_year % 10 + 48);
          }

          dOffset = this.m_offsets[2];
          this.m_source[dOffset] = (char)(canonicalForm.m_month / 10 + 48);
          this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_month % 10 + 48);
        }
        else if (canonicalForm.m_day < 1) {
          canonicalForm.m_month -= 1;
          if (canonicalForm.m_month == 0) {
            canonicalForm.m_month = 12;
            canonicalForm.m_year -= 1;
          }
          canonicalForm.m_day = DateHelper.daysInMonth(canonicalForm.m_year, canonicalForm.m_month);

          dOffset = this.m_offsets[0];
          this.m_source[dOffset] = (char)(canonicalForm.m_year / 1000 + 48);

          this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_year / 100 % 10 + 48);

          this.m_source[(dOffset + 2)] = (char)(canonicalForm.m_year / 10 % 10 + 48);

          this.m_source[(dOffset + 3)] = (char)(canonicalForm.m_year % 10 + 48);

          dOffset = this.m_offsets[2];
          this.m_source[dOffset] = (char)(canonicalForm.m_month / 10 + 48);
          this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_month % 10 + 48);
        }
        dOffset = this.m_offsets[4];
        this.m_source[dOffset] = (char)(canonicalForm.m_day / 10 + 48);
        this.m_source[(dOffset + 1)] = (char)(canonicalForm.m_day % 10 + 48);
      }

      if (typedValue != this)
        typedValue.attach(this);
    }
  }

  /**
   * 15 is also the type id that castFrom handles as another dateTime.
   */
  protected final void initialize()
  {
    this.m_typeId = 15;
  }

  /**
   * Keeps the absolute start positions consistent when the base offset changes: m_offset -
   * oldOffset is subtracted from each recorded start, lengths stay, and absent fraction and zone
   * entries stay -1.
   */
  protected void moveBaseOffset(int oldOffset)
  {
    if (this.m_offsets != null) {
      int offset = this.m_offset - oldOffset;

      this.m_offsets[0] -= offset;
      this.m_offsets[2] -= offset;
      this.m_offsets[4] -= offset;
      this.m_offsets[6] -= offset;
      this.m_offsets[8] -= offset;
      this.m_offsets[10] -= offset;
      if (this.m_offsets[12] != -1) this.m_offsets[12] -= offset;
      if (this.m_offsets[14] != -1) this.m_offsets[14] -= offset;
    }
    super.moveBaseOffset(oldOffset);
  }

  /**
   * Hashes the UTC instant, folding its 64 bits to 32 by XOR of the two halves, so equal instants
   * written with different zones hash alike.
   */
  public int hashCode()
  {
    long dateTimeLong = getDateTime();
    return (int)dateTimeLong ^ (int)(dateTimeLong >> 32);
  }

  /**
   * The zone text is the last part of the value, so shortening the length by the zone length
   * removes it; m_timeZone becomes 0 so hasExplicitTimeZone turns false.
   */
  public final void removeExplicitTimeZone()
  {
    if (hasExplicitTimeZone()) {
      this.m_offsets[14] = -1;
      this.m_length -= this.m_offsets[15];
      this.m_offsets[15] = -1;
      this.m_timeZone = 0;
    }
  }

  /**
   * Reads the int fields from the text once per parse; later calls return at once until parse or
   * validate clears m_comparable. An empty value is skipped and keeps its earlier field values.
   */
  private void ensureComparable()
  {
    if (this.m_isDirty) {
      parse();
    }
    if ((this.m_comparable) || (isEmpty())) {
      return;
    }
    int offset = this.m_offsets[0];
    // The year length counts a leading '-', so the sign is skipped and the number negated: "-0045"
    // has length 5, parses 4 digits to 45 and gives -45.
    this.m_year = (this.m_source[this.m_offsets[0]] == '-' ? -SimpleIntParser.parseInt(this.m_source, offset + 1, this.m_offsets[1] - 1) : SimpleIntParser.parseInt(this.m_source, offset, this.m_offsets[1]));

    this.m_month = SimpleIntParser.parseInt(this.m_source, this.m_offsets[2], this.m_offsets[3]);

    this.m_day = SimpleIntParser.parseInt(this.m_source, this.m_offsets[4], this.m_offsets[5]);

    this.m_hour = SimpleIntParser.parseInt(this.m_source, this.m_offsets[6], this.m_offsets[7]);

    this.m_minute = SimpleIntParser.parseInt(this.m_source, this.m_offsets[8], this.m_offsets[9]);

    this.m_second = SimpleIntParser.parseInt(this.m_source, this.m_offsets[10], this.m_offsets[11]);

    // Only the first three fraction digits count, and shorter fractions are scaled: ".5" gives
    // 500, ".05" gives 50 and ".1234" gives 123.
    if (this.m_offsets[12] != -1) {
      this.m_millis = SimpleIntParser.parseInt(this.m_source, this.m_offsets[12], Math.min(3, this.m_offsets[13]));

      switch (this.m_offsets[13]) {
      case 1:
        this.m_millis *= 100;
        break;
      case 2:
        this.m_millis *= 10;
        break;
      }

    } else {
      this.m_millis = 0;
    }

    // Minutes from the zone text; offsets[14] is passed even when it is -1 for a value without a
    // zone.
    this.m_timeZone = DateHelper.getTimezoneOffset(this.m_source, this.m_offsets[14]);

    this.m_comparable = true;
  }

  /**
   * Orders a zoned value against one without a zone, which may stand for any zone from -14:00 to
   * +14:00. The zoned value is shifted to UTC and the other widened to a lower bound 14 hours
   * earlier and an upper bound 14 hours later. Returns -1 when the zoned value is before the lower
   * bound, 1 when after the upper bound, and throws when it lies between them.
   */
  private static int compareMixedTimeZones(XSDateTime withTimeZone, XSDateTime withoutTimeZone)
    throws TLException
  {
    assert (withTimeZone != null) : "XSDateTime::compareMixedTimeZones(): withTimeZone is null.";

    assert (withoutTimeZone != null) : "XSDateTime::compareMixedTimeZones(): withoutTimeZone is null.";

    assert (!withTimeZone.m_isDirty) : "XSDateTime::compareMixedTimeZones(): withTimeZone is not parsed.";

    assert (!withoutTimeZone.m_isDirty) : "XSDateTime::compareMixedTimeZones(): withoutTimeZone is not parsed.";

    int yearWithTimeZone = withTimeZone.m_year;
    int monthWithTimeZone = withTimeZone.m_month;
    int dayWithTimeZone = withTimeZone.m_day;
    int hourWithTimeZone = withTimeZone.m_hour;
    int minutesWithTimeZone = withTimeZone.m_minute;
    int secondsWithTimeZone = withTimeZone.m_second;

    // One carry step per field suffices because an offset is under a day: at most one hour from
    // the minutes, one day from the hours, one month or year from the day.
    int minutesToAddDueToTimeZone = withTimeZone.m_timeZone % 60;

    int hoursToAddDueToTimeZone = withTimeZone.m_timeZone / 60;
    minutesWithTimeZone -= minutesToAddDueToTimeZone;
    if (minutesWithTimeZone < 0) {
      minutesWithTimeZone = 60 + minutesWithTimeZone;
      hourWithTimeZone--;
    } else if (minutesWithTimeZone > 59) {
      minutesWithTimeZone -= 60;
      hourWithTimeZone++;
    }

    hourWithTimeZone -= hoursToAddDueToTimeZone;
    if (hourWithTimeZone < 0) {
      hourWithTimeZone = 24 + hourWithTimeZone;
      dayWithTimeZone--;
      if (dayWithTimeZone == 0) {
        monthWithTimeZone--;
        if (monthWithTimeZone == 0) {
          monthWithTimeZone = 12;
          yearWithTimeZone--;
        }
        dayWithTimeZone = DateHelper.daysInMonth(yearWithTimeZone, monthWithTimeZone);
      }

    } else if (hourWithTimeZone > 23) {
      hourWithTimeZone -= 24;
      dayWithTimeZone++;
      if (dayWithTimeZone > DateHelper.daysInMonth(yearWithTimeZone, monthWithTimeZone)) {
        dayWithTimeZone = 1;
        monthWithTimeZone++;
        if (monthWithTimeZone == 13) {
          monthWithTimeZone = 1;
          yearWithTimeZone++;
        }
      }
    }

    // the value without a time zone may lie anywhere within +/-14 hours
    int timelessYear = withoutTimeZone.m_year;

    int lowerTimelessMonth = withoutTimeZone.m_month;

    int lowerTimelessDay = withoutTimeZone.m_day;
    int lowerTimelessHour = withoutTimeZone.m_hour;
    int lowerTimelessMinutes = withoutTimeZone.m_minute;
    // Only the hour moves by 14, with day, month and year borrowing; minutes and seconds of both
    // bounds are the unzoned value's own.
    lowerTimelessHour -= 14;
    if (lowerTimelessHour < 0) {
      lowerTimelessHour = 24 + lowerTimelessHour;
      lowerTimelessDay--;
      if (lowerTimelessDay == 0) {
        lowerTimelessMonth--;
        if (lowerTimelessMonth == 0) {
          lowerTimelessMonth = 12;
          timelessYear--;
        }
        lowerTimelessDay = DateHelper.daysInMonth(timelessYear, lowerTimelessMonth);
      }

    }

    int timelessSeconds = withoutTimeZone.m_second;

    int upperTimelessYear = withoutTimeZone.m_year;

    int upperTimelessMonth = withoutTimeZone.m_month;

    int upperTimelessDay = withoutTimeZone.m_day;
    int upperTimelessHour = withoutTimeZone.m_hour;
    int upperTimelessMinutes = withoutTimeZone.m_minute;
    upperTimelessHour += 14;
    if (upperTimelessHour > 23) {
      upperTimelessHour -= 24;
      upperTimelessDay++;
      int upperMonthBound = DateHelper.daysInMonth(upperTimelessYear, upperTimelessMonth);

      if (upperTimelessDay > upperMonthBound) {
        upperTimelessMonth++;
        if (upperTimelessMonth == 13) {
          upperTimelessMonth = 1;
          upperTimelessYear++;
        }
        upperTimelessDay = 1;
      }

    }

    // Whole years decide first; the field-by-field tests below apply only when the zoned value
    // shares a bound's year.
    if (yearWithTimeZone < timelessYear) {
      return -1;
    }
    if (yearWithTimeZone > upperTimelessYear) {
      return 1;
    }

    if (yearWithTimeZone == timelessYear) {
      if (monthWithTimeZone < lowerTimelessMonth) {
        return -1;
      }

      if (monthWithTimeZone == lowerTimelessMonth) {
        if (dayWithTimeZone < lowerTimelessDay) {
          return -1;
        }

        if (dayWithTimeZone == lowerTimelessDay) {
          if (hourWithTimeZone < lowerTimelessHour) {
            return -1;
          }

          if (hourWithTimeZone == lowerTimelessHour) {
            if (minutesWithTimeZone < lowerTimelessMinutes) {
              return -1;
            }

            if (minutesWithTimeZone == lowerTimelessMinutes) {
              if (secondsWithTimeZone < timelessSeconds) {
                return -1;
              }

              if ((secondsWithTimeZone == timelessSeconds) && (compareMilliseconds(withTimeZone, withoutTimeZone) < 0))
              {
                return -1;
              }
            }
          }
        }
      }
    }

    if (yearWithTimeZone == upperTimelessYear) {
      if (monthWithTimeZone > upperTimelessMonth) {
        return 1;
      }

      if (monthWithTimeZone == upperTimelessMonth) {
        if (dayWithTimeZone > upperTimelessDay) {
          return 1;
        }

        if (dayWithTimeZone == upperTimelessDay) {
          if (hourWithTimeZone > upperTimelessHour) {
            return 1;
          }

          if (hourWithTimeZone == upperTimelessHour) {
            if (minutesWithTimeZone > upperTimelessMinutes) {
              return 1;
            }

            if (minutesWithTimeZone == upperTimelessMinutes) {
              if (secondsWithTimeZone > timelessSeconds) {
                return 1;
              }

              if ((secondsWithTimeZone == timelessSeconds) && (compareMilliseconds(withTimeZone, withoutTimeZone) > 0))
              {
                return 1;
              }
            }
          }
        }
      }
    }
    // Example: zoned 2000-01-16T00:00:00Z against unzoned 2000-01-16T12:00:00 has bounds
    // 2000-01-15T22:00 and 2000-01-17T02:00, so it falls between them and the order is
    // undetermined.
    throw ValidityConstraint.nonDeterministicComparison(withTimeZone.toString(), withoutTimeZone.toString());
  }

  /**
   * Orders two values with different offsets by shifting a copy of each one's fields to UTC.
   */
  private int compareWithTimeZones(XSDateTime anotherDateTime)
  {
    assert (anotherDateTime != null) : "XSDateTime::compareWithTimeZones(): xsDateTime is null.";

    assert (!this.m_isDirty) : "XSDateTime::compareWithTimeZones(): this is not parsed.";

    assert (!anotherDateTime.m_isDirty) : "XSDateTime::compareWithTimeZones(): xsDateTime is not parsed.";

    int year = this.m_year;
    int otherYear = anotherDateTime.m_year;
    int month = this.m_month;
    int otherMonth = anotherDateTime.m_month;
    int day = this.m_day;
    int otherDay = anotherDateTime.m_day;

    int yearDifference = year - otherYear;
    int monthDifference = month - otherMonth;
    // Shortcut: values more than one calendar month apart cannot swap order under a shift of less
    // than a day, so year and month decide. Adjacent months such as 2000-12 and 2001-01 fall
    // through, since a zone can move either across the boundary.
    if ((yearDifference > 1) || (yearDifference < -1) || ((yearDifference == 1) && ((month != 1) || (otherMonth != 12))) || ((yearDifference == -1) && ((month != 12) || (otherMonth != 1))) || ((yearDifference == 0) && ((monthDifference > 1) || (monthDifference < -1))))
    {
      if (year > otherYear)
        return 1;
      if (year < otherYear) {
        return -1;
      }
      return month > otherMonth ? 1 : -1;
    }

    int hour = this.m_hour;
    int otherHour = anotherDateTime.m_hour;
    int minute = this.m_minute;
    int otherMinute = anotherDateTime.m_minute;

    int minutesToAddDueToTimeZone = this.m_timeZone % 60;

    int hoursToAddDueToTimeZone = this.m_timeZone / 60;

    minute -= minutesToAddDueToTimeZone;
    if (minute < 0) {
      minute = 60 + minute;
      hour--;
    } else if (minute > 59) {
      minute -= 60;
      hour++;
    }
    hour -= hoursToAddDueToTimeZone;
    if (hour < 0) {
      hour = 24 + hour;
      day--;
      if (day == 0) {
        month--;
        if (month == 0) {
          month = 12;
          year--;
        }
        day = DateHelper.daysInMonth(year, month);
      }
    } else if (hour > 23) {
      hour -= 24;
      day++;
      if (day > DateHelper.daysInMonth(year, month)) {
        day = 1;
        month++;
        if (month == 13) {
          month = 1;
          year++;
        }
      }
    }

    minutesToAddDueToTimeZone = anotherDateTime.m_timeZone % 60;

    hoursToAddDueToTimeZone = anotherDateTime.m_timeZone / 60;

    otherMinute -= minutesToAddDueToTimeZone;
    if (otherMinute < 0) {
      otherMinute = 60 + otherMinute;
      otherHour--;
    } else if (otherMinute > 59) {
      otherMinute -= 60;
      otherHour++;
    }
    otherHour -= hoursToAddDueToTimeZone;
    if (otherHour < 0) {
      otherHour = 24 + otherHour;
      otherDay--;
      if (otherDay == 0) {
        otherMonth--;
        if (otherMonth == 0) {
          otherMonth = 12;
          otherYear--;
        }
        otherDay = DateHelper.daysInMonth(otherYear, otherMonth);
      }

    } else if (otherHour > 23) {
      otherHour -= 24;
      otherDay++;
      if (otherDay > DateHelper.daysInMonth(otherYear, otherMonth)) {
        otherDay = 1;
        otherMonth++;
        if (otherMonth == 13) {
          otherMonth = 1;
          otherYear++;
        }
      }
    }

    if (year > otherYear)
      return 1;
    if (year < otherYear)
      return -1;
    if (month > otherMonth)
      return 1;
    if (month < otherMonth) {
      return -1;
    }
    if (day > otherDay)
      return 1;
    if (day < otherDay)
      return -1;
    if (hour > otherHour)
      return 1;
    if (hour < otherHour)
      return -1;
    if (minute > otherMinute)
      return 1;
    if (minute < otherMinute)
      return -1;
    if (this.m_second > anotherDateTime.m_second)
      return 1;
    if (this.m_second < anotherDateTime.m_second)
    {
      return -1;
    }

    // Equal down to the second: the fraction texts decide through DateHelper.compareMilliseconds,
    // which also receives -1 positions for values without a fraction.
    return DateHelper.compareMilliseconds(this.m_source, this.m_offsets[12], this.m_offsets[13], anotherDateTime.m_source, anotherDateTime.m_offsets[12], anotherDateTime.m_offsets[13]);
  }

  /**
   * Field-by-field order ignoring zones; correct for values with equal offsets, since shifting
   * both by the same amount keeps their order.
   */
  private int compareNoTimeZones(XSDateTime anotherDateTime)
  {
    if (this.m_year > anotherDateTime.m_year)
      return 1;
    if (this.m_year < anotherDateTime.m_year)
      return -1;
    if (this.m_month > anotherDateTime.m_month)
      return 1;
    if (this.m_month < anotherDateTime.m_month)
      return -1;
    if (this.m_day > anotherDateTime.m_day)
      return 1;
    if (this.m_day < anotherDateTime.m_day)
      return -1;
    if (this.m_hour > anotherDateTime.m_hour)
      return 1;
    if (this.m_hour < anotherDateTime.m_hour)
      return -1;
    if (this.m_minute > anotherDateTime.m_minute)
      return 1;
    if (this.m_minute < anotherDateTime.m_minute)
      return -1;
    if (this.m_second > anotherDateTime.m_second)
      return 1;
    if (this.m_second < anotherDateTime.m_second)
    {
      return -1;
    }

    return DateHelper.compareMilliseconds(this.m_source, this.m_offsets[12], this.m_offsets[13], anotherDateTime.m_source, anotherDateTime.m_offsets[12], anotherDateTime.m_offsets[13]);
  }

  /**
   * Orders the fraction digits of two values; compareMixedTimeZones uses it to break a tie on the
   * seconds.
   */
  public static int compareMilliseconds(XSDateTime primary, XSDateTime secondary)
  {
    return DateHelper.compareMilliseconds(primary.m_source, primary.m_offsets[12], primary.m_offsets[13], secondary.m_source, secondary.m_offsets[12], secondary.m_offsets[13]);
  }

  /**
   * Besides the base reset, clears the zone offset, cached instant and decimal-seconds mark, so
   * nothing from an earlier attach carries over.
   */
  protected void makeDirty()
  {
    super.makeDirty();

    this.m_timeZone = 0;
    this.m_dateTime = 0L;
    this.m_isSecondsFraction = false;
  }

  /**
   * Converts an epoch-based millisecond count into fields and text: the date from the day count,
   * Gregorian from the cutover on and Julian before it, and the time from the remainder within the
   * day. The text is laid out as in the int attach, with six extra characters reserved when
   * hasTimeZone is true for the caller to fill.
   */
  protected void attachTimestamp(long dateTime, boolean hasTimeZone)
  {
    this.m_dateTime = dateTime;

    this.m_isDirty = false;

    boolean leapYear = false;

    // timestamps before the Gregorian cutover (1582-10-15) use the Julian calendar
    boolean gregorianCalendar = dateTime >= -12219292800000L;

    if (gregorianCalendar)
    {
      // Floor division puts instants before the epoch on the right day: -1 ms lies in day -1, not
      // day 0.
      long epochDays = 2440588L + Arithmetic.floorDivide(dateTime, 86400000L) - 1721426L;

      if (epochDays > 0L)
      {
        // The count splits into 400-year cycles of 146097 days, 100-year cycles of 36524, 4-year
        // cycles of 1461 and single years of 365, leaving the zero-based day within the year.
        int n400 = (int)(epochDays / 146097L);
        this.m_day = (int)(epochDays % 146097L);
        int n100 = this.m_day / 36524;
        this.m_day %= 36524;
        int n4 = this.m_day / 1461;
        this.m_day %= 1461;
        int n1 = this.m_day / 365;
        this.m_day %= 365;
        this.m_year = 400 * n400 + 100 * n100 + (n4 << 2) + n1;
        // A quotient of 4 happens only on the last day of a 400-year or 4-year cycle, day 365 of a
        // leap year, when the completed-year count already names the current year; otherwise it
        // counts completed years and one is added.
        if ((n100 == 4) || (n1 == 4)) {
          this.m_day = 365;
        }
        else {
          this.m_year += 1;
        }

        leapYear = ((this.m_year & 0x3) == 0) && ((this.m_year % 100 != 0) || (this.m_year % 400 == 0));
      }
      else
      {
        // Negative counts use floorDivide, with the one-element array carrying each step's
        // remainder into the next division, so the cycle split works as above.
        int[] nakedReference = new int[1];

        int n400 = Arithmetic.floorDivide(epochDays, 146097, nakedReference);
        int n100 = Arithmetic.floorDivide(nakedReference[0], 36524, nakedReference);
        int n4 = Arithmetic.floorDivide(nakedReference[0], 1461, nakedReference);
        int n1 = Arithmetic.floorDivide(nakedReference[0], 365, nakedReference);
        this.m_day = nakedReference[0];

        this.m_year = (400 * n400 + 100 * n100 + (n4 << 2) + n1);

        if ((n100 == 4) || (n1 == 4)) {
          this.m_day = 365;
        }
        else {
          this.m_year += 1;
        }
        leapYear = ((this.m_year & 0x3) == 0) && ((this.m_year % 100 != 0) || (this.m_year % 400 == 0));
      }
    }
    else
    {
      // Julian branch: every fourth year is a leap year with no century exception, and the day
      // within the year is measured from the days before that year.
      long epochDays = 2440588L + Arithmetic.floorDivide(dateTime, 86400000L) - 1721426L + 2L;

      this.m_year = (int)Arithmetic.floorDivide((epochDays << 2) + 1464L, 1461L);

      long julianMonthStartDays = 365L * (this.m_year - 1) + Arithmetic.floorDivide(this.m_year - 1, 4);

      this.m_day = (int)(epochDays - julianMonthStartDays);

      if (this.m_year <= 0) {
        this.m_year -= 1;
      }
      leapYear = (this.m_year & 0x3) == 0;
    }

    // Month from the zero-based day of the year, padding days from March on by 1 in a leap year or
    // 2 otherwise. In a common year day 30 (Jan 31) gives 366 / 367 = 0, month 1; day 31 gives 378
    // / 367 = 1, month 2; day 59 (Mar 1) becomes 61 and gives 738 / 367 = 2, month 3.
    int march1 = leapYear ? 60 : 59;
    int correction = 0;
    if (this.m_day >= march1) {
      correction = leapYear ? 1 : 2;
    }
    this.m_month = ((12 * (this.m_day + correction) + 6) / 367 + 1);

    // The month's table entry is subtracted and 1 added, making the day of the month one-based.
    this.m_day -= (leapYear ? DateHelper.LEAP_NUM_DAYS[(this.m_month - 1)] : DateHelper.NUM_DAYS[(this.m_month - 1)]);

    this.m_day += 1;

    // The time of day comes from the non-negative remainder: 5400123 ms gives 123 ms, 0 s, 30 min
    // and 1 h.
    long fractionalMillisecond = dateTime - Arithmetic.floorDivide(dateTime, 86400000L) * 86400000L;

    if (fractionalMillisecond < 0L)
      fractionalMillisecond += 86400000L;
    this.m_millis = (int)(fractionalMillisecond % 1000L);

    fractionalMillisecond /= 1000L;

    this.m_second = (int)(fractionalMillisecond % 60L);
    fractionalMillisecond /= 60L;

    this.m_minute = (int)(fractionalMillisecond % 60L);
    fractionalMillisecond /= 60L;

    this.m_hour = (int)(fractionalMillisecond % 24L);

    // 19 is the fixed 15 characters plus '.' and three fraction digits; fraction digits dropped
    // later shrink m_length.
    int specifiedLength = this.m_millis != 0 ? 19 : 15;

    int yearLength = 4;
    if (this.m_year < 0) {
      yearLength++;
    }
    // Each digit beyond four adds one to the width: year 12345 gives 12345 / 10000 = 1, one loop
    // pass, width 5.
    if ((this.m_year > 9999) || (this.m_year < -9999)) {
      int temp = this.m_year / 10000;
      while (temp != 0) {
        temp /= 10;
        yearLength++;
      }
    }

    allocate(specifiedLength + yearLength + (hasTimeZone ? 6 : 0));

    // A new array is filled with -1 so parts not set below read as absent.
    if (this.m_offsets == null) {
      this.m_offsets = new int[OFFSETS_LENGTH];
      for (int i = 0; i < OFFSETS_LENGTH; i++) {
        this.m_offsets[i] = -1;
      }
    }

    this.m_offsets[1] = yearLength;

    // The sign goes before the digits and counts in the year width, so it is taken off yearLength
    // before the digits are written.
    int dst = this.m_offset;
    if (this.m_year < 0) {
      this.m_source[(dst++)] = '-';
      yearLength--;
    }

    this.m_offsets[0] = this.m_offset;
    int year = Math.abs(this.m_year);
    for (int i = dst + yearLength - 1; i >= dst; i--) {
      this.m_source[i] = (char)(year % 10 + 48);
      year /= 10;
    }

    dst += yearLength;

    this.m_source[(dst++)] = '-';

    this.m_offsets[2] = dst;
    this.m_offsets[3] = 2;

    this.m_source[(dst++)] = (char)(this.m_month / 10 + 48);
    this.m_source[(dst++)] = (char)(this.m_month % 10 + 48);
    this.m_source[(dst++)] = '-';

    this.m_offsets[4] = dst;
    this.m_offsets[5] = 2;

    this.m_source[(dst++)] = (char)(this.m_day / 10 + 48);
    this.m_source[(dst++)] = (char)(this.m_day % 10 + 48);
    this.m_source[(dst++)] = 'T';

    this.m_offsets[6] = dst;
    this.m_offsets[7] = 2;

    this.m_source[(dst++)] = (char)(this.m_hour / 10 + 48);
    this.m_source[(dst++)] = (char)(this.m_hour % 10 + 48);
    this.m_source[(dst++)] = ':';

    this.m_offsets[8] = dst;
    this.m_offsets[9] = 2;

    this.m_source[(dst++)] = (char)(this.m_minute / 10 + 48);
    this.m_source[(dst++)] = (char)(this.m_minute % 10 + 48);
    this.m_source[(dst++)] = ':';

    this.m_offsets[10] = dst;
    this.m_offsets[11] = 2;

    this.m_source[(dst++)] = (char)(this.m_second / 10 + 48);
    this.m_source[(dst++)] = (char)(this.m_second % 10 + 48);

    // m_millis / 100 % 10 is the hundreds digit, m_millis / 10 % 10 the tens and m_millis % 10 the
    // units; 120 ms writes ".12" and cuts m_length by 1, 100 ms writes ".1" and cuts it by 2.
    if (this.m_millis != 0)
    {
      int secondToLastMillisecond = this.m_millis / 100 % 10;
      int thirdToLastMillisecond = this.m_millis / 10 % 10;
      int fourthToLastMillisecond = this.m_millis % 10;
      this.m_source[(dst++)] = '.';

      this.m_offsets[12] = dst;

      this.m_source[(dst++)] = (char)(secondToLastMillisecond + 48);

      // trailing zero digits are dropped
      if (fourthToLastMillisecond != 0)
      {
        this.m_source[(dst++)] = (char)(thirdToLastMillisecond + 48);
        this.m_source[dst] = (char)(fourthToLastMillisecond + 48);
        this.m_offsets[13] = 3;
      }
      else if (thirdToLastMillisecond != 0) {
        this.m_source[dst] = (char)(thirdToLastMillisecond + 48);
        this.m_offsets[13] = 2;
        this.m_length -= 1;
      }
      else {
        this.m_offsets[13] = 1;
        this.m_length -= 2;
      }
    } else {
      this.m_offsets[12] = -1;
      this.m_offsets[13] = -1;
    }
  }

  /**
   * Creates the array on first use with every entry 0; callers then set the entries they need.
   */
  protected void ensureOffsets()
  {
    if (this.m_offsets == null)
      this.m_offsets = new int[OFFSETS_LENGTH];
  }

  /**
   * Reads unsigned decimal digits from m_source right to left into a long, weighting each by a
   * power of ten: "407" gives 7 + 0 * 10 + 4 * 100. More than 19 digits raises OverflowException.
   */
  protected final long parseInt(int offset, int length)
    throws OverflowException
  {
    if (length > 19) {
      throw new OverflowException();
    }
    long value = 0L;
    long position = 1L;
    for (int i = offset + length - 1; i >= offset; i--) {
      value += (this.m_source[i] - '0') * position;

      position *= 10L;
    }

    return value;
  }

  /**
   * Builds a GregorianCalendar from the fields; XSGDay.getMidnight gets the zone offset in
   * milliseconds, or -1 when the text has no zone.
   */
  public GregorianCalendar getCalendar()
  {
    ensureComparable();

    int timeZoneOffset = -1;
    if (this.m_offsets[14] != -1) {
      timeZoneOffset = this.m_timeZone * 60000;
    }
    GregorianCalendar ret = XSGDay.getMidnight(timeZoneOffset);

    // Calendar months are zero-based, hence the -1.
    ret.set(this.m_year, this.m_month - 1, this.m_day, this.m_hour, this.m_minute, this.m_second);

    // Field 0 is ERA, where 0 is BC, and field 1 is YEAR, set to the year's magnitude in that era.
    if (this.m_year < 0) {
      ret.set(0, 0);
      ret.set(1, -this.m_year);
    }

    // Field 14 is MILLISECOND.
    ret.set(14, this.m_millis);

    return ret;
  }

  /**
   * True when the hour text reads "24", the end-of-day form, which inCanonicalForm rewrites to
   * "00" of the next day.
   */
  public final boolean isMidnight()
  {
    if (this.m_isDirty) {
      parse();
    }
    ensureOffsets();
    // The two hour characters are read directly, with no int parsing, so this works before
    // ensureComparable has run.
    int hourOffset = this.m_offsets[6];
    return (this.m_source[hourOffset] == '2') && (this.m_source[(hourOffset + 1)] == '4');
  }
}
