package com.drabenix.xml.types;

import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;

import java.util.GregorianCalendar;

/**
 * Constants for the helper functions for manipulating dates.
 */
public class DateHelper {
  /**
   * Slots of the outOffsets array that validateDate fills: offset and length of year, month and
   * day. The year slot points at any leading '-'.
   */
  static final int  YEAR_OFFSET = 0;
  static final int  YEAR_LENGTH = 1;
  static final int MONTH_OFFSET = 2;
  static final int MONTH_LENGTH = 3;
  static final int   DAY_OFFSET = 4;
  static final int   DAY_LENGTH = 5;
  /**
   * Added to the base offset given to validateTime, which fills eight slots from that base.
   */
  static final int HOUR_OFFSET_INCR = 0;
  static final int HOUR_LENGTH_INCR = 1;
  static final int MINUTE_OFFSET_INCR = 2;
  static final int MINUTE_LENGTH_INCR = 3;
  static final int SECOND_OFFSET_INCR = 4;
  static final int SECOND_LENGTH_INCR = 5;
  static final int MILLISECOND_OFFSET_INCR = 6;
  static final int MILLISECOND_LENGTH_INCR = 7;
  /**
   * Offset/length pairs for a fixed "YYYY-MM-DDThh:mm:ss" layout. The year is at 0 with length 4;
   * month, day, hour, minute and second are at 5, 8, 11, 14 and 17, each 2 long. The last two
   * pairs are -1, meaning absent.
   */
  static final int OFFSETS_DATETIME[] = { 0, 4, 5, 2, 8, 2, 11, 2, 14, 2, 17, 2, -1, -1, -1, -1 };
  /**
   * The same layout shifted by one for a leading '-'. The year length 5 counts the sign.
   */
  static final int OFFSETS_NEGATIVE_DATETIME[] = { 0, 5, 6, 2, 9, 2, 12, 2, 15, 2, 18, 2, -1, -1, -1, -1 };
  static final int MIN_YEAR_LENGTH = 4;
  /**
   * Indexed by month minus one; true where the month has 31 days.
   */
  static final boolean THIRTY_ONE_DAYS[] = { true, false, true, false, true, false, true, true, false, true, false, true };
  /**
   * Two-digit bounds for XSInteger.compareIntegers. validateTime rejects an hour that compares
   * above "24", a minute not below "60" and a second not below "61".
   */
  static final char MAX_HOUR[] = { '2', '4' };
  static final char MAX_MINUTE[] = { '6', '0' };
  static final char MAX_SECOND[] = { '6', '1' };
  static final char ZULU = 'Z';
  static final char TIME_CHAR = 'T';
  /**
   * The longest zone written as a duration, e.g. "-PT14H30M" is 9 characters; see attachTimezone.
   */
  static final int TIME_ZONE_DURATION_LENGTH = 9;
  /**
   * Length of "+hh:mm", as written by storeTimezoneOffset.
   */
  static final int IMPLICIT_TZ_LENGTH = 6;

  public static final int MINUTES_PER_DAY = 60*24;
  public static final int SECONDS_PER_DAY = 60*MINUTES_PER_DAY;

  /**
   * February is given 29 here; callers substitute 28 outside leap years.
   */
  public static final int DAYS_PER_MONTH[] = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
  /**
   * Milliseconds from the epoch; negative because the cutover precedes 1970.
   */
  public static final long GREGORIAN_CUTOVER = -12219292800000L;
  public static final int GREGORIAN_CUTOVER_YEAR = 1582;

  static final int JAN_1_1_JULIAN_DAY = 1721426; // January 1, year 1 (Gregorian)
  /**
   * Julian day number of 1970-01-01, the zero point of inMilliseconds.
   */
  static final int EPOCH_JULIAN_DAY = 2440588;
  static final int EPOCH_YEAR = 1970;
  /**
   * Days before the first of each month, by 0-based month, e.g. NUM_DAYS[2] = 31 + 28 = 59. The
   * leap table adds one from March on.
   */
  static final int NUM_DAYS[] = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
  static final int LEAP_NUM_DAYS[] = {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};

  private static final int ONE_SECOND = 1000;
  private static final int ONE_MINUTE = 60 * ONE_SECOND;
  private static final int ONE_HOUR = 60 * ONE_MINUTE;
  /**
   * Long so that day counts multiplied by it do not overflow int. The value itself, 86,400,000,
   * fits in an int.
   */
  public static final long ONE_DAY = 24 * ONE_HOUR;

  /**
   * inMonth is 1-based. February gets 28 unless inIsLeapYear is set; every other month gets its
   * DAYS_PER_MONTH entry.
   */
  public static int daysInMonth(int inMonth, boolean inIsLeapYear) {
    return (inIsLeapYear|| inMonth != 2) ? DAYS_PER_MONTH[inMonth - 1] : 28;
  }

  /**
   * There is no year zero. Negative years are judged by isLeapViaPopeGregory, which shifts them by
   * one.
   */
  public static int daysInMonth(int inYear, int inMonth) {
    assert inYear != 0 : "DateHelper::daysInMonth: year is zero.";

    return (inMonth == 2 && !isLeapViaPopeGregory(inYear)) ? 28 : DAYS_PER_MONTH[inMonth - 1];
  }

  /**
   * Characters needed to print the year: at least four digits, one more for a '-' sign, and one
   * per digit beyond four. 12345 gives 5, -12345 gives 6, and 7 gives 4 because it is zero-padded.
   */
  public static int yearLength(int inYear) {
    int theLength = (inYear < 0) ? MIN_YEAR_LENGTH + 1 : MIN_YEAR_LENGTH;

    inYear /= 10000;

    // The leading plus is disregarded, so no need to check for positive.
    while (inYear != 0) {
      ++theLength;

      inYear /= 10;
    }

    return theLength;
  }

  /**
   * Validates the year part.
   * @param inOffset offset of the year part
   * @param inLength length of the year part
   * @return true if valid
   */
  static boolean validateYear(char inBuffer[], int inOffset, int inLength, boolean inNegative) {
    // When inNegative is set, inOffset and inLength cover the '-', so the sign raises the minimum
    // length to 5.
    int theMinYearLength = inNegative
      ? MIN_YEAR_LENGTH + 1
      : MIN_YEAR_LENGTH;

    // Compare the length against the minumum value.
    /*
      3.2.9.3 (Lexical representation - year)

      "The character sequence for the datatype date is CCYY..., where CC
      represents the century and YY the year. One or more leading zeros are
      prohibited in the YY representation; negative values for CC or YY are
      prohibited; a negative value for the year must be represented by using a
      '-' sign; a value of -0 is prohibited."
    */
    boolean valid = inLength >= theMinYearLength;

    if (valid) {
      // The leading-zero and all-zero checks start after the sign.
      int theFirstDigitOffset = inNegative ? inOffset + 1 : inOffset;

      // A year longer than the minimum length may not have a leading zero.
      valid = (inLength == theMinYearLength) || (inBuffer[theFirstDigitOffset] != '0');

      if (valid) {
        // At least some of the characters should be a non zero digit.
        boolean isYearZero = true;

        int theEndOffset = inOffset + inLength;

        // Stops at the first non-zero digit; all-zero years such as "0000" or "-0000" are
        // rejected.
        for (int idx = theFirstDigitOffset;
             isYearZero && (idx < theEndOffset);
             ++idx) {

          isYearZero = inBuffer[idx] == '0';
        }

        valid = !isYearZero;
      }
    }

    return valid;
  }

  /**
   * Validates the month part.
   * @param inOffset offset of the month part
   * @param inLength length of the month part
   * @return true if valid
   */
  static boolean validateMonth(char inBuffer[], int inOffset, int inLength) {
    /*
      3.2.9.3 (Lexical representation - month)

      "...the month (MM) must be between 01 and 12, inclusive"
    */
    boolean theChecklistStatus = inLength == 2;

    if (theChecklistStatus) {
      // MM[01-09]
      theChecklistStatus = (inBuffer[inOffset] < '1') && (inBuffer[inOffset + 1] != '0');

      if(!theChecklistStatus) {
        // [10-12]
        theChecklistStatus = (inBuffer[inOffset] == '1') && (inBuffer[inOffset + 1] < '3');
      }
    }

    return theChecklistStatus;
  }

  /**
   * Validates the day part.
   * @param inDayOffset offset of the day part
   * @param inDayLength length of the day part
   * @param inMonthOffset offset of the month part, or -1 if there is none
   * @param inYearOffset offset of the year part, or -1 if there is none
   * @param inYearLength length of the year part
   * @return true if valid
   */
  static boolean validateDay(char inBuffer[], int inDayOffset, int inDayLength, int inMonthOffset, int inYearOffset, int inYearLength) {
    /*
      3.2.9.3 (Lexical representation - day)

      "...the day (DD) must be between 01 and 31, inclusive; if given the month
      must be February (02) where the day may be at most 29...Additionally,
      there are restricitions on the day relative to the month and year
      specified. If the day exceeds the days in the month (e.g.,
      2001-06-31T00:00:00Z), the day is wrapped to the next proper time (e.g.,
      2001-07-01T00:00:00). If the day is February 29 and the year is not a
      leap year (see [ISO 8601]), the date is invalid; in ISO 8601, this
      exception is handled by wrapping the date to the next proper day (e.g.,
      1997-02-29T00:00:00 is turned into 1997-03-01T00:00:00) this is not done
      by this specification."
    */

    // Validate the length.
    if (inDayLength != 2) {
      return false;
    }

    // Validate the first digit.
    char theFirstDigit = inBuffer[inDayOffset];
    char theSecondDigit = inBuffer[inDayOffset + 1];

    assert (CharacterClasses.isDigit(theFirstDigit)) && (CharacterClasses.isDigit(theSecondDigit)) : "DateHelper::validateDay: Non-digits passed.";

    // [00-19]
    if (theFirstDigit < '2') {
      // Rejects only "00"; days 01 to 19 are valid in every month.
      return theSecondDigit != '0' || theFirstDigit != '0';
    }
    // Days 20 to 28 are always valid; 29 to 31 depend on the month.
    else if (theFirstDigit == '2') {
      if (theSecondDigit < '9') {
        return true;
      }
    }
    else if (theFirstDigit > '3' || (theFirstDigit == '3' && theSecondDigit > '1')) {
      return false;
    }

    // Month was not checked
    if (inMonthOffset == -1) {
      return true;
    }

    // Adding the second month digit gives the 0-based month: "04" yields -1 + 4 = 3 (April, 30
    // days), and "12" yields 9 + 2 = 11 (December, 31 days).
    int theAdjustedMonth;

    // validateMonth has already passed the month, so a leading '0' means 01 to 09.
    if (inBuffer[inMonthOffset] == '0') {
      // February
      if (inBuffer[inMonthOffset + 1] == '2') {
        // February never has 30 or 31. Without a year, 29 is accepted.
        if (theFirstDigit > '2') {
          return false;
        }
        else if(inYearOffset == -1) {
          return true;
        }

        // The parser reads no sign, so a '-' is skipped and put back; the leap test adjusts for it.
        int theYear = (inBuffer[inYearOffset] == '-')
          ? -SimpleIntParser.parseInt(inBuffer, inYearOffset + 1, inYearLength - 1)
          : SimpleIntParser.parseInt(inBuffer, inYearOffset, inYearLength);

        // February 29 is only valid in a leap year.
        return isLeapViaPopeGregory(theYear);
      }

      // Months 01 to 09, indexed from zero.
      theAdjustedMonth = -1;
    }
    else {
      // Months 10 to 12, indexed from zero.
      theAdjustedMonth = 9;
    }

    assert (theFirstDigit == '2' && theSecondDigit == '9')
      || (theFirstDigit == '3' && (theSecondDigit == '0' || theSecondDigit == '1')) : new StringBuffer().append("DateHelper::validateDay: Value found other than 29, 30 or 31 - ").append(theFirstDigit).append(theSecondDigit).toString();

    // Days 29 and 30 are valid in every month but February.
    if (theSecondDigit == '9' || theSecondDigit == '0') {
      return true;
    }

    // Day 31
    theAdjustedMonth += inBuffer[inMonthOffset + 1] - '0';

    // Return whether day 31 is valid.
    return THIRTY_ONE_DAYS[theAdjustedMonth];
  }

  /**
   * Validates the date part of the lexical representation.
   * @param inBuffer containing the lexical representation of a date.
   * @return true if valid
   */
   static boolean validateDate(char inBuffer[], int inOffset, int inLength, int outOffsets[]) {
    // outOffsets needs at least six slots. On success they hold the offset and length of year,
    // month and day, and the year offset points at any '-'. Only the day digits are measured; what
    // follows them is not examined here.
    int theBegOffset = inOffset;
    int theEndOffset = theBegOffset + inLength;

    /*
      3.2.9.3 (Lexical representation)

      "The entire date/time value, regardless of which optional elements are
      used, must be preceded by a '-' sign to indicate a negative value, e.g.,
      -1999-01-01T00:00:00. Negative values for the year other than -0001 are
      allowed"

      3.2.9.1 (Value Constraints)

      "If the specified date is in the Gregorian era, the year component must
      be non-zero. To represent 1 B.C., set the year component to -0001. To
      represent 2 B.C., set it to -0002; and so on."
    */
    // Skip leading whitespace.
    while((theBegOffset < theEndOffset) && CharacterClasses.isWhitespace(inBuffer[theBegOffset])) {
      ++theBegOffset;
    }

    // Entire string was whitespace.
    if (theBegOffset >= theEndOffset) {
      return false;
    }

    // Skip trailing whitespace.
    while(CharacterClasses.isWhitespace(inBuffer[theEndOffset - 1])) {
      // This loop needs no bounds check, because theBegOffset is known to hold a non-whitespace
      // character.
      --theEndOffset;
    }

    // Prime the first offset, which represents the year.
    outOffsets[YEAR_OFFSET] = theBegOffset;

    // Check for signed year.
    boolean isYearNegative = inBuffer[theBegOffset] == '-';

    // The '-' stays inside the year's offset and length; only the digit scan starts after it.
    if (isYearNegative) {
      ++theBegOffset;
    }

    // Move past the year.
    while((theBegOffset < theEndOffset) && CharacterClasses.isDigit(inBuffer[theBegOffset])) {
      ++theBegOffset;
    }

    // Set the length of the year.
    outOffsets[YEAR_LENGTH] = theBegOffset - outOffsets[YEAR_OFFSET];

    // The year must be followed by a '-'.
    if (theBegOffset == theEndOffset
    || inBuffer[theBegOffset] != '-'
    ||!validateYear(inBuffer, outOffsets[YEAR_OFFSET], outOffsets[YEAR_LENGTH], isYearNegative)) {

      return false;
    }

    // Move past the '-' character to the month.
    ++theBegOffset;

    outOffsets[MONTH_OFFSET] = theBegOffset;

    // Move past the month.
    while((theBegOffset < theEndOffset) && CharacterClasses.isDigit(inBuffer[theBegOffset])) {
      ++theBegOffset;
    }

    // Set the length of the month.
    outOffsets[MONTH_LENGTH] = theBegOffset - outOffsets[MONTH_OFFSET];

    // The month must be followed by a '-'.
    if ((theBegOffset == theEndOffset)
    || (inBuffer[theBegOffset] != '-')
    ||!validateMonth(inBuffer, outOffsets[MONTH_OFFSET], outOffsets[MONTH_LENGTH])) {

      return false;
    }

    // Move past the '-' character to the day.
    ++theBegOffset;

    outOffsets[DAY_OFFSET] = theBegOffset;

    // Move past the day.
    while((theBegOffset < theEndOffset) && CharacterClasses.isDigit(inBuffer[theBegOffset])) {
      ++theBegOffset;
    }

    // Set the length of the day.
    outOffsets[DAY_LENGTH] = theBegOffset - outOffsets[DAY_OFFSET];

    // Indices 2, 0 and 1 are MONTH_OFFSET, YEAR_OFFSET and YEAR_LENGTH, so February 29 is checked
    // against the year.
    return validateDay(inBuffer, outOffsets[DAY_OFFSET], outOffsets[DAY_LENGTH], outOffsets[2], outOffsets[0], outOffsets[1]);
  }

  /**
   * Validates the time part of a lexical representation.
   * @param inBuffer containing the time part of a lexical representation.
   * @return true if valid
   */
   static boolean validateTime(char inBuffer[], int inOffset, int inLength, int outOffsets[], int inBaseOffset) {
    // Fills outOffsets[inBaseOffset] to outOffsets[inBaseOffset + 7] with offset and length of
    // hour, minute, second and fraction. Requires "hh:mm:ss" with exactly two digits each, then an
    // optional '.' fraction. Text after that is not examined.
    int theBegOffset = inOffset;
    int theEndOffset = inOffset + inLength;

    outOffsets[inBaseOffset + HOUR_OFFSET_INCR] = theBegOffset;

    // Move past the hours.
    while ((theBegOffset < theEndOffset)
    && CharacterClasses.isDigit(inBuffer[theBegOffset])) {

      ++theBegOffset;
    }

    // Set the length of the hours
    outOffsets[inBaseOffset + HOUR_LENGTH_INCR] = theBegOffset - outOffsets[inBaseOffset + HOUR_OFFSET_INCR];

    // Check the hours for validity.
    int theMaxHourComparison = XSInteger.compareIntegers(inBuffer,
                                                        outOffsets[inBaseOffset + HOUR_OFFSET_INCR],
                                                        2,
                                                        MAX_HOUR);


    // The hours must be followed by a ':'
    if ((theBegOffset == theEndOffset)
    || (inBuffer[theBegOffset] != ':')
    || (outOffsets[inBaseOffset + HOUR_LENGTH_INCR] != 2)
    || (theMaxHourComparison > 0)) {

      return false;
    }

    outOffsets[inBaseOffset + MINUTE_OFFSET_INCR] = ++theBegOffset;

    // Skip past the minutes.
    while ((theBegOffset < theEndOffset)
    && CharacterClasses.isDigit(inBuffer[theBegOffset])) {

      ++theBegOffset;
    }

    // Set the length of the minutes
    outOffsets[inBaseOffset + MINUTE_LENGTH_INCR] = theBegOffset - outOffsets[inBaseOffset + MINUTE_OFFSET_INCR];

    // The minutes must be followed by a ':'
    if ((theBegOffset == theEndOffset)
    || (inBuffer[theBegOffset] != ':')
    || (outOffsets[inBaseOffset + MINUTE_LENGTH_INCR] != 2)) {

      return false;
    }

    // Check the minutes for validity.
    int theMaxMinuteComparison = XSInteger.compareIntegers(inBuffer,
                                                           outOffsets[inBaseOffset + MINUTE_OFFSET_INCR],
                                                           2,
                                                           MAX_MINUTE);

    // Only a result below zero passes, so minutes run from 00 to 59.
    if (theMaxMinuteComparison > -1) {
      return false;
    }

    outOffsets[inBaseOffset + SECOND_OFFSET_INCR] = ++theBegOffset;

    // Skip past the seconds.
    while ((theBegOffset < theEndOffset)
    && CharacterClasses.isDigit(inBuffer[theBegOffset])) {

      ++theBegOffset;
    }

    // Set the length of the seconds
    outOffsets[inBaseOffset + SECOND_LENGTH_INCR] = theBegOffset - outOffsets[inBaseOffset + SECOND_OFFSET_INCR];

    // Check the seconds for validity.
    if (outOffsets[inBaseOffset + SECOND_LENGTH_INCR] != 2) {
      return false;
    }

    // The seconds may be followed by a ms specification.
    int theMaxSecondComparison = XSInteger.compareIntegers(inBuffer,
                                                           outOffsets[inBaseOffset + SECOND_OFFSET_INCR],
                                                           2,
                                                           MAX_SECOND);

    // Seconds may reach 60, since they are compared against 61.
    if (theMaxSecondComparison > -1) {
      return false;
    }

    // -1/-1 marks "no fraction". It stays so when '.' is the last character, while a '.' followed
    // by a non-digit gives length 0.
    outOffsets[inBaseOffset + MILLISECOND_OFFSET_INCR] = -1;
    outOffsets[inBaseOffset + MILLISECOND_LENGTH_INCR] = -1;

    if ((theBegOffset < theEndOffset) && (inBuffer[theBegOffset] == '.')) {
      // Move past the '.' character.
      if (++theBegOffset < theEndOffset) {
        // The fraction has no length limit and is kept as text, not cut to three digits.
        outOffsets[inBaseOffset + MILLISECOND_OFFSET_INCR] = theBegOffset;

        while ((theBegOffset < theEndOffset)
        && CharacterClasses.isDigit(inBuffer[theBegOffset])) {

          ++theBegOffset;
        }

        // Set the length of the milliseconds
        outOffsets[inBaseOffset + MILLISECOND_LENGTH_INCR] = theBegOffset - outOffsets[inBaseOffset + MILLISECOND_OFFSET_INCR];
      }
    }

    return true;
  }

  /**
   * Validates the time zone part of a lexical representation.
   * @param inBuffer containing the time zone part of a lexical representation.
   * @return true if valid
   */
  static boolean validateTimeZone(char inBuffer[], int inOffset, int inLength, int outOffsets[], int inBaseOffset) {
    // outOffsets[inBaseOffset] gets the zone's start and outOffsets[inBaseOffset + 1] its length;
    // an empty range yields -1 and 0. Accepts 'Z', 'z' or "hh:mm" with an optional sign;
    // characters after these are not examined.
    int theBegOffset = inOffset;
    int theEndOffset = inOffset + inLength;

    if (theBegOffset < theEndOffset) {

      // Upper-casing lets a lower-case 'z' count as Zulu.
      char c = Character.toUpperCase(inBuffer[theBegOffset]);

      outOffsets[inBaseOffset] = theBegOffset;

      if (c == ZULU) {
        outOffsets[inBaseOffset + 1] = 1;
        ++theBegOffset;
      }
      else {
        // Check for sign.
        if ((c == '-') || (c == '+')) {
          ++theBegOffset;
        }

        // Check that 5 characters remain.
        if ((theEndOffset - theBegOffset) < 5) {
          return false;
        }

        // Read the hour digits.
        char d1 = inBuffer[theBegOffset++];
        char d2 = inBuffer[theBegOffset++];

        if (inBuffer[theBegOffset++] != ':') {
          return false;
        }

        // Read the minute digits.
        char m1 = inBuffer[theBegOffset++];
        char m2 = inBuffer[theBegOffset++];

        if (!CharacterClasses.isDigit(d1) || !CharacterClasses.isDigit(d2)
        || !CharacterClasses.isDigit(m1) || !CharacterClasses.isDigit(m2)) {

          return false;
        }

        // Hours may be at most 24 and minutes at most 60.
        if ((d1 > '2') || ((d1 == '2') && (d2 > '4'))
        || (m1 > '6') || ((m1 == '6') && (m2 > '0'))) {

          return false;
        }

        // The length runs from the sign, if any, through the minutes: 6 for "+05:30", 5 for
        // "05:30".
        outOffsets[inBaseOffset + 1] = theBegOffset - outOffsets[inBaseOffset];
      }
    }
    else {
      outOffsets[inBaseOffset] = -1;
      outOffsets[inBaseOffset + 1] = 0;
    }

    return true;
  }

  /**
   * Returns the time zone offset in minutes, or zero if there is no time zone or it is Zulu.
   */
  static int getTimezoneOffset(char inBuffer[], int inOffset) {
    // The digits follow the sign, if any, in "hh:mm" order. "-05:30" gives 5·60 + 30 = 330,
    // returned as -330.
    int theResult = 0;

    // Do we have a timezone specified?
    if ((inOffset == -1) || (Character.toUpperCase(inBuffer[inOffset]) == ZULU)) {
      return 0;
    }

    // Offset starts at the sign, but there are sign characters in both
    // positive and negative offsets.
    int theDigits = ((inBuffer[inOffset] == '-') || (inBuffer[inOffset] == '+')) ? inOffset + 1 : inOffset;
    theResult = ((inBuffer[theDigits] - '0') * 60 * 10) + ((inBuffer[theDigits + 1] - '0') * 60)
             + ((inBuffer[theDigits + 3] - '0') * 10) + (inBuffer[theDigits + 4] - '0');

    // Turn into a negative result if it was a negative time zone.
    if (inBuffer[inOffset] == '-') {
      theResult = -theResult;
    }

    return theResult;
  }

  /**
   * Writes exactly six characters "+hh:mm" from destBeg: -330 becomes "-05:30" and 0 becomes
   * "+00:00". Hours get two digits, so the magnitude must stay below 6000 minutes.
   */
  static void storeTimezoneOffset(char destination[],int destBeg,int offset) {
    char sign = '+';
    if (offset < 0) {
      sign = '-';
      offset = -offset;
    }
    destination[destBeg++] = sign;
    int tmp = offset / 60;
    destination[destBeg++] = (char)('0' + tmp / 10);
    destination[destBeg++] = (char)('0' + tmp % 10);
    destination[destBeg++] = ':';
    tmp = offset % 60;
    destination[destBeg++] = (char)('0' + tmp / 10);
    destination[destBeg++] = (char)('0' + tmp % 10);
  }

  /**
   * Stores the zone found at buffer[offset] in duration as a dayTimeDuration lexical value. -1
   * means no zone, so the context's current zone is used, and 'Z' shares the Zulu constant.
   * Otherwise "hh:mm" is rewritten without leading zeros or zero fields: "-05:30" becomes
   * "-PT5H30M", "+10:00" becomes "PT10H" and "+00:00" becomes "PT0M".
   */
  static void attachTimezone(XSDayTimeDuration duration,char buffer[],int offset) {
    if (offset == -1) {
      TypeContext context = Context.getContext();
      context.getCurrentTimezone(duration);
    }
    else if (Character.toUpperCase(buffer[offset]) == 'Z') {
      duration.attach(XSDuration.ZULU_DAY_TIME_DURATION,0,XSDuration.ZULU_DAY_TIME_DURATION.length);
    }
    else {
      // Nine characters covers "-PT14H30M".
      duration.allocate(TIME_ZONE_DURATION_LENGTH); // worst case length
      int destBeg = 0;
      char destination[] = duration.getArray();
      int destOffset = duration.getOffset();
      // A '-' is copied before "PT". A '+' is dropped, since an unsigned duration is positive.
      if (buffer[offset] == '-') {
        destination[destOffset + destBeg++] = buffer[offset++];
      }
      else if  (buffer[offset] == '+') {
        ++offset;
      }
      destination[destOffset + destBeg++] = 'P';
      destination[destOffset + destBeg++] = 'T';
      // Hours of "00" clear useMin, so a zero minutes field is still written and the result is
      // never a bare "PT".
      boolean useMin = true;
      if (buffer[offset] == '0') {
        ++offset;
        if (buffer[offset] == '0') {
          useMin = false;
          ++offset;
        }
        else {
          destination[destOffset + destBeg++] = buffer[offset++];
          destination[destOffset + destBeg++] = 'H';
        }
      }
      else {
        destination[destOffset + destBeg++] = buffer[offset++];
        destination[destOffset + destBeg++] = buffer[offset++];
        destination[destOffset + destBeg++] = 'H';
      }
      ++offset; // skip colon
      if (buffer[offset] == '0') {
        ++offset;
        // Zero minutes are left out only when an hour component was written. A single-digit minute
        // loses its leading zero.
        if (buffer[offset] != '0' || !useMin) {
          destination[destOffset + destBeg++] = buffer[offset++];
          destination[destOffset + destBeg++] = 'M';
        }
      }
      else {
        destination[destOffset + destBeg++] = buffer[offset++];
        // This is the last character read, so offset need not advance.
        destination[destOffset + destBeg++] = buffer[offset];
        destination[destOffset + destBeg++] = 'M';
      }
      // The length counts only the characters written past the duration's own offset.
      duration.m_length = destOffset + destBeg - duration.m_offset;
    }
  }

  /**
   * Determine if a given year is a leap year according to ISO 8601.  Internally defined years
   * consider negative year numbers to be one less than absolute for leap determination, so
   * this function adjusts for that.  For instance, the year -1 is considered leap.
   *
   * @param inYear the year to test
   *
   * @return true if the year was a leap year, false otherwise
   */
  public static boolean isLeapViaPopeGregory(long inYear) {
    // Adjust for negative years.
    if (inYear < 0) {
      // -1 becomes 0 and -5 becomes -4, so both count as leap.
      ++inYear;
    }

    // Works like % 4 for negative values as well, since & 3 reads the low two bits of the two's
    // complement.
    if ((inYear & 3) != 0) {
      return false;
    }

    // Century years are leap only when divisible by 400: 2000 is, 1900 is not.
    if (inYear % 100 != 0) {
      return true;
    }

    return (inYear % 400) == 0;
  }

  public static long inEpochDays(int year, int month, int day) {
    // GregorianCalendar takes a 0-based month and the default time zone, so the result depends on
    // both.
    return inEpochDays(new GregorianCalendar(year, month, day).getTimeInMillis());
  }

  /**
   * Calculate the number of milliseconds since the epoch Jan 1, 1970.
   *
   * @param year the year to convert
   * @param month the month to convert
   * @param day the day to convert
   *
   * @return an count of the milliseconds since 1970
   */
  public static long inMilliseconds(int year, int month, int day) {
    return inMilliseconds(year, month, day, 0, 0, 0, 0);
  }

  /**
   * Calculate the number of milliseconds since epoch January 1, 1970.
   *
   * @param year the year to convert
   * @param month the month to convert
   * @param day the day to convert
   * @param hour the hour to convert
   * @param minute the minute to convert
   * @param second the second to convert
   * @param millisecond the millisecond to convert
   *
   * @return an count of the milliseconds since 1970
   */
  public static long inMilliseconds(int year, int month, int day, int hour, int minute, int second, int millisecond) {
    assert year != 0 : "DateTimeConvertor::inMilliseconds: year is zero.";
    assert month > 0 && month < 13 : "DateTimeConvertor::inMilliseconds: month is out of range.";
    assert day > 0 : "DateTimeConvertor::inMilliseconds: day is less than one.";
    assert hour >= 0 : "DateTimeConvertor::inMilliseconds: hour is less than zero.";
    assert minute >= 0 : "DateTimeConvertor::inMilliseconds: minute is less than zero.";
    assert second >= 0 : "DateTimeConvertor::inMilliseconds: second is less than zero.";

    // Bridges the missing year zero: year 1 maps to 0 and -1 stays -1, so the two are consecutive.
    int theYear = year > 0 ? year - 1 : year;

    // Apply Julian Leap year algorithm (every fourth year).
    boolean isLeapYear = ((year > 0 ? year : year + 1) & 3) == 0;
    // 1721424 is January 1, year 1 (Julian).
    long theDays = theYear * 365l + Arithmetic.floorDivide(theYear, 4) + 1721424L;

    // Apply Pope Gregory leap year algorithm if in the Gregorian Calendar.
    if (year >= GREGORIAN_CUTOVER_YEAR) {
      // The switch is made by year, so all of 1582 is counted Gregorian.
      isLeapYear = (isLeapYear && year % 100 != 0) || year % 400 == 0;
      // For 1970: 1969·365 + 492 + 1721424 = 2440601, then 4 − 19 + 2 = −13 gives 2440588, which
      // is EPOCH_JULIAN_DAY. So January 1, 1970 yields 0.
      theDays += Arithmetic.floorDivide(theYear, 400) - Arithmetic.floorDivide(theYear, 100) + 2;
    }

    // day is 1-based; this method sets no upper bound on it.
    theDays += NUM_DAYS[month - 1] + (day - 1);

    // The leap day only moves dates after February.
    if (month > 2 && isLeapYear) {
      ++theDays;
    }

    // Convert to internal format.
    return (theDays - EPOCH_JULIAN_DAY) * ONE_DAY + hour * ONE_HOUR + minute * ONE_MINUTE + second * ONE_SECOND + millisecond;
  }

  /**
   * Create a DateTime number of milliseconds for the time part.
   *
   * @param hour an hours part 0 to 23
   * @param minute a minutes part 0 to 59
   * @param second a seconds part 0 to 59
   * @param millisecond a milliseconds part 0 to 999
   *
   * @return a DateTime number milliseconds part
   */
  public static long getTimeInMilliseconds(int hour, int minute, int second, int millisecond) {
    assert hour >= 0 : "DateTimeConvertor::getTimeInMilliseconds: hour is less than zero.";
    assert minute >= 0 : "DateTimeConvertor::getTimeInMilliseconds: minute is less than zero.";
    assert second >= 0 : "DateTimeConvertor::getTimeInMilliseconds: second is less than zero.";
    assert millisecond >= 0 : "DateTimeConvertor::getTimeInMilliseconds: millisecond is less than zero.";

    return getTimeInMilliseconds(hour, minute, second, millisecond, 0);
  }

  /**
   * Create a DateTime number of milliseconds for the time part.
   *
   * @param hour an hours part 0 to 23
   * @param minute a minutes part 0 to 59
   * @param second a seconds part 0 to 59
   * @param millisecond a milliseconds part 0 to 999
   * @param timezone a time zone offset in minutes
   *
   * @return a DateTime number milliseconds part
   */
  public static long getTimeInMilliseconds(int hour, int minute, int second, int millisecond, int timezone) {
    assert hour >= 0 : "DateTimeConvertor::getTimeInMilliseconds: hour is less than zero.";
    assert minute >= 0 : "DateTimeConvertor::getTimeInMilliseconds: minute is less than zero.";
    assert second >= 0 : "DateTimeConvertor::getTimeInMilliseconds: second is less than zero.";
    assert millisecond >= 0 : "DateTimeConvertor::getTimeInMilliseconds: millisecond is less than zero.";

    // timezone is in minutes and is added. For example, 01:30 with timezone 60 gives 5,400,000 +
    // 3,600,000 = 9,000,000.
    return hour * ONE_HOUR + minute * ONE_MINUTE + second * ONE_SECOND + millisecond + timezone * ONE_MINUTE;
  }

  /**
   * Calculate the number of epoch days since the milliseconds epoch (Jan 1, 1970 @ 12:00am).
   *
   * @param milliseconds a count in milliseconds
   *
   * @return an epoch days count
   */
  public static long inEpochDays(long milliseconds) {
    // Division is floored, so -1 ms gives day -1 and +1 ms gives day 0.
    long theResult = milliseconds / ONE_DAY; // convert to epoch days

    if (milliseconds % ONE_DAY < 0) {
      --theResult;
    }

    return theResult;
  }

  /**
     Returns the hour part of the given number of milliseconds of a day.

     @param timeInMilliseconds the number of milliseconds of a day

     @return the corresponding hour
  */
  public static int getHour(long timeInMilliseconds) {
    // Java's % keeps the dividend's sign, and this correction maps times before the epoch onto the
    // previous day, so -1 ms gives hour 23. The remainder is below ONE_DAY in magnitude, so the
    // int cast keeps it whole.
    int theResult = (int)(timeInMilliseconds % ONE_DAY);

    if (theResult < 0) {
      theResult += ONE_DAY;
    }

    theResult /= ONE_HOUR;
    return theResult;
  }

  /**
     Returns the minute part of the given number of milliseconds of a day.

     @param timeInMilliseconds the number of milliseconds of a day

     @return the corresponding minute
  */
  public static int getMinute(long timeInMilliseconds) {
    // -1 ms gives minute 59.
    int theResult = (int)(timeInMilliseconds % ONE_HOUR);

    if (theResult < 0) {
      theResult += ONE_HOUR;
    }

    theResult /= ONE_MINUTE;
    return theResult;
  }

  /**
     Returns the second of the given number of milliseconds of a day.

     @param timeInMilliseconds the number of milliseconds of a day

     @return the corresponding second
  */
  public static int getSecond(long timeInMilliseconds) {
    // -1 ms gives second 59.
    int theResult = (int)(timeInMilliseconds % ONE_MINUTE);
    if (theResult < 0)
      theResult += ONE_MINUTE;
    theResult /= ONE_SECOND;
    return theResult;
  }

  /**
     Returns the millisecond part of the given number of milliseconds of a day.

     @param timeInMilliseconds the number of milliseconds of a day

     @return the corresponding milliseconds
  */
  public static int getMillisecond(long timeInMilliseconds) {
    // -1 ms gives 999.
    int theResult = (int)(timeInMilliseconds % ONE_SECOND);

    if (theResult < 0) {
      theResult += ONE_SECOND;
    }

    return theResult;
  }

  /**
   * Compares two fraction-of-second digit strings as decimal fractions, padding the shorter with
   * '0'. "5" equals "500", and "05" is below "5". An absent fraction has offset and length -1 and
   * compares like zero.
   */
  public static int compareMilliseconds(char inBuffer1[], int inMillisecondOffset1, int inMillisecondLength1,
                                        char inBuffer2[], int inMillisecondOffset2, int inMillisecondLength2) {
    assert (inMillisecondOffset1 != -1) || (inMillisecondLength1 == inMillisecondOffset1);
    assert (inMillisecondOffset2 != -1) || (inMillisecondLength2 == inMillisecondOffset2);

    int theMaximumLength = (inMillisecondLength1 > inMillisecondLength2) ? inMillisecondLength1 : inMillisecondLength2;

    // Compare digit by digit, padding the shorter fraction with zeros.
    for (int i = 0; i < theMaximumLength; i++) {
      char c1 = (i < inMillisecondLength1) ? inBuffer1[i + inMillisecondOffset1] : '0';
      char c2 = (i < inMillisecondLength2) ? inBuffer2[i + inMillisecondOffset2] : '0';

      if (c1 < c2) {
        return -1;
      }
      else if (c1 > c2) {
        return 1;
      }
    }


    return 0;
  }

  static Class dateHelperClass;

  /**
   * Wraps the checked ClassNotFoundException in an unchecked NoClassDefFoundError that keeps it as
   * the cause.
   */
  static Class classForName(String type) {
    try {
        return Class.forName(type);
    } catch (ClassNotFoundException unexpected) {
        throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(unexpected);
    }
  }

}
