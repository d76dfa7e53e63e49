/*
 * Holds a year-month value with an optional timezone as text in a character buffer, plus a
 * six-entry offsets array that locates the year, month and timezone pieces in that text. Text
 * attached lexically stays dirty until validate or parse fills the offsets. ensureComparable then
 * turns those pieces into cached integer year, month and timezone minutes, which compare,
 * safeCompare, getCalendar and toNativeBytes read. attach(Calendar) and the cast helpers work the
 * other way: they write or copy text, set the offsets themselves and mark the value clean so no
 * reparse is needed. castFrom picks one of these paths by source type id and validates any text
 * left dirty.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The offsets array uses indexes 0 and 1 for the year start and length, 2 and 3 for the month
 * start and length, and 4 and 5 for the timezone start and length. A timezone start of -1 means
 * the text carries no zone.
 */
public class XSGYearMonth extends XSAnyAtomicType {

    /** Field m_offsets */
    private int[] m_offsets;

    /** Field m_year */
    private int m_year;

    /** Field m_month */
    private int m_month;

    /** Field m_timeZone */
    private int m_timeZone;

    /** Field m_comparable */
    private boolean m_comparable;

    /**
     * Constructor XSGYearMonth
     */
    public XSGYearMonth() {}

    /**
     * Constructor XSGYearMonth
     *
     * @param source
     * @param offset
     * @param length
     */
    public XSGYearMonth(char[] source, int offset, int length) {
        super(source, offset, length);
    }

    /**
     * Constructor XSGYearMonth
     *
     * @param charArrayReference
     */
    public XSGYearMonth(CharArrayReference charArrayReference) {
        super(charArrayReference);
    }

    /**
     * Constructor XSGYearMonth
     *
     * @param xsGYearMonth
     * @param deep
     */
    protected XSGYearMonth(XSGYearMonth xsGYearMonth, boolean deep) {
        super(xsGYearMonth, deep);
    }

    /**
     * Method makeDirty
     *
     */
    protected void makeDirty() {
        // Resets the cached timezone minutes when the text changes. parse never touches
        // m_timeZone, so without this reset hasExplicitTimeZone could still report a zone from the
        // earlier text.
        super.makeDirty();
        m_timeZone = 0;
    }

    /**
     * Method safeCompare
     *
     * @param xsGYearMonth
     * @return
     */
    public final int safeCompare(XSGYearMonth xsGYearMonth) {

        // Both sides are parsed and their cached integers filled before any field is read. When
        // year and month tie, the timezone minutes decide with the sign inverted, because a larger
        // offset means the month began earlier in UTC. For example, this value at -05:00 (-300)
        // against one at Z (0) returns 1. Unlike compare, this method never throws when only one
        // side has a zone.
        ensureComparable();
        xsGYearMonth.ensureComparable();

        int year = xsGYearMonth.m_year;
        int month = xsGYearMonth.m_month;

        if (m_year < year) {
            return -1;
        } else if (m_year > year) {
            return 1;
        } else if (m_month < month) {
            return -1;
        } else if (m_month > month) {
            return 1;
        } else {
            int timeZone = xsGYearMonth.m_timeZone;

            return (m_timeZone < timeZone) ? 1
                                           : ((m_timeZone > timeZone) ? -1
                                                                      : 0);
        }
    }

    /**
     * Method attach
     *
     * @param calendar
     */
    public final void attach(Calendar calendar) {

        if (calendar == null) {
            makeEmpty();
        } else {
            m_year = calendar.get(Calendar.YEAR);
            // Calendar months count from zero, so July (6) is stored as 7.
            m_month = calendar.get(Calendar.MONTH) + 1;

            // At least four year digits are written, so 987 is zero-padded to 0987 by the digit
            // loop below.
            int yearLength = Math.max(4, Arithmetic.countDigits(m_year));
            // The offset is in milliseconds and includes daylight saving. For example,
            // -18000000 / 60000 = -300 minutes, which is written as "-05:00".
            int timeZone = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;

            // The buffer needs room for the year digits, three characters for the dash and two
            // month digits, then one for 'Z' or six for a signed hh:mm. For example, 2004 at -300
            // minutes needs 4 + 3 + 6 = 13 characters: "2004-07-05:00".
            allocate(yearLength + 3 + ((timeZone == 0) ? 1
                                                       : 6), false);

            m_timeZone = timeZone;
            // The text is built here in full, so the value is marked clean and later reads do not
            // run parse over it.
            m_isDirty = false;

            ensureOffsets();

            char[] source = getArray();
            int offset = getOffset();

            m_offsets[YEAR_OFFSET] = offset;
            m_offsets[YEAR_LENGTH] = yearLength;
            m_offsets[YEAR_OFFSET] = offset;

            if (m_year < 0L) {
                source[offset++] = '-';
            }

            // Fills the year field from its last position backwards, taking the lowest decimal
            // digit at each step. Once the number runs out, the remaining positions get '0', which
            // produces the padding.
            for (int year = m_year,
                     i = m_offsets[YEAR_OFFSET] + m_offsets[YEAR_LENGTH] - 1;
                    i >= offset; i--) {
                source[i] = (char) ((year % 10) + '0');

                year /= 10;
            }

            // offset is moved back to the last year digit, and every later write pre-increments
            // it. The month's first digit therefore lands two places after the year, just past the
            // dash.
            offset = m_offsets[YEAR_OFFSET] + m_offsets[YEAR_LENGTH] - 1;
            source[++offset] = '-';
            source[++offset] = (char) ((m_month / 10) + '0');
            m_offsets[MONTH_OFFSET] = offset;
            m_offsets[MONTH_LENGTH] = 2;
            source[++offset] = (char) ((m_month % 10) + '0');

            if (m_timeZone == 0) {
                source[++offset] = 'Z';
                m_offsets[TZ_OFFSET] = offset;
                m_offsets[TZ_LENGTH] = 1;
            } else {
                boolean isNegative = (m_timeZone < 0);
                int timeZoneTemp = m_timeZone;

                if (isNegative) {
                    timeZoneTemp = -timeZoneTemp;
                }

                source[++offset] = (isNegative) ? '-'
                                                : '+';
                m_offsets[TZ_OFFSET] = offset;
                m_offsets[TZ_LENGTH] = 6;

                // Splits the absolute minutes into hours and minutes. For example, 330 gives 05
                // and 30, written as "+05:30".
                int tzHours = timeZoneTemp / 60;
                int tzMinutes = timeZoneTemp % 60;

                this.m_source[++offset] = (char) ((tzHours / 10) + '0');
                this.m_source[++offset] = (char) ((tzHours % 10) + '0');
                this.m_source[++offset] = ':';
                this.m_source[++offset] = (char) ((tzMinutes / 10) + '0');
                this.m_source[++offset] = (char) ((tzMinutes % 10) + '0');
            }
        }
    }

    /**
     * Method toNativeBytes
     *
     * @return
     */
    public byte[] toNativeBytes() {
        try {
            // Serializes the cached integers rather than the text: the year's canonical bytes,
            // then the month's, then the timezone minutes', all in one array. The month and the
            // zone minutes are narrowed to short first.
            ensureComparable();

            NativeInteger     year       = new NativeInteger(m_year);
            NativeShort       month      = new NativeShort((short) m_month);
            NativeShort       tz         = new NativeShort((short) m_timeZone);
            ByteArrayOutputStream os = new ByteArrayOutputStream();

            os.write(year.getCanonicalForm());
            os.write(month.getCanonicalForm());
            os.write(tz.getCanonicalForm());
            os.flush();

            return os.toByteArray();
        } catch (IOException e) {
            // Writing to an in-memory stream is not expected to fail. With assertions disabled,
            // this path returns null.
            assert false
                   : "XSGYearMonth::toNativeBytes- Internal Error - Overflowed.";

            return null;
        }
    }

    /**
     * Method hasExplicitTimeZone
     *
     * @return
     */
    public final boolean hasExplicitTimeZone() {

        // A value counts as zoned when its offsets hold a timezone start other than -1, or when
        // its cached zone minutes are nonzero.
        if (m_isDirty) {
            parse();
        }

        return (m_offsets[TZ_OFFSET] != -1) || (m_timeZone != 0);
    }

    /**
     * Method getYear
     *
     * @return
     */
    public final int getYear() {

        if (m_isDirty) {
            parse();
        }

        // Reads the year straight from the text slice on every call instead of from m_year, so it
        // does not depend on ensureComparable having run.
        return SimpleIntParser.parseInt(m_source, m_offsets[YEAR_OFFSET],
                                        m_offsets[YEAR_LENGTH]);
    }

    /**
     * Method getMonth
     *
     * @return
     */
    public final int getMonth() {

        if (m_isDirty) {
            parse();
        }

        return SimpleIntParser.parseInt(m_source, m_offsets[MONTH_OFFSET],
                                        m_offsets[MONTH_LENGTH]);
    }

    /**
     * Method getYear
     *
     * @param year
     */
    public final void getYear(XSInteger year) {

        if (m_isDirty) {
            parse();
        }

        // Points the given XSInteger at this value's year slice instead of producing a number.
        year.attach(m_source, m_offsets[YEAR_OFFSET], m_offsets[YEAR_LENGTH]);
    }

    /**
     * Method getMonth
     *
     * @param month
     */
    public final void getMonth(XSInteger month) {

        if (m_isDirty) {
            parse();
        }

        // Points the given XSInteger at this value's two-character month slice.
        month.attach(m_source, m_offsets[MONTH_OFFSET],
                     m_offsets[MONTH_LENGTH]);
    }

    /**
     * Method getTimezone
     *
     * @param timezone
     */
    public final void getTimezone(XSDayTimeDuration timezone) {

        // Writes the timezone into the argument as a duration read from the text at the timezone
        // start. An empty value, or one without a zone, leaves the argument empty.
        if (isEmpty()) {
            timezone.makeEmpty();
        } else if (hasExplicitTimeZone()) {
            DateHelper.attachTimezone(timezone, m_source, m_offsets[TZ_OFFSET]);
        } else {
            timezone.makeEmpty();
        }
    }

    /**
     * Method parse
     *
     */
    protected void parse() {

        // Expects text that has already passed validation, so it only locates the fields without
        // checking them. It takes an optional leading '-', a run of year digits, one separator,
        // exactly two month characters, and everything left up to the trimmed end as the timezone.
        // For example, in "  2004-07Z " the year is at 2 with length 4, the month at 7, and the
        // zone at 9 with length 1.
        ensureOffsets();

        int start = leftTrim();
        int end   = rightTrim() + 1;

        // Parse the YEAR.
        m_offsets[YEAR_OFFSET] = start;

        if (m_source[start] == '-') {
            ++start;
        }

        // This scan has no end bound and stops at the separator, which validated text always has
        // after the year.
        for (; CharacterClasses.isDigit(m_source[start]); ++start) {}

        m_offsets[YEAR_LENGTH] = start - m_offsets[YEAR_OFFSET];

        // Skip the date separator; the value is already known to be valid.
        m_offsets[MONTH_OFFSET] = ++start;
        start                   += 2;
        m_offsets[MONTH_LENGTH] = 2;

        if (start < end) {
            m_offsets[TZ_OFFSET] = start;
            m_offsets[TZ_LENGTH] = end - start;
        } else {
            m_offsets[TZ_OFFSET] = -1;
            m_offsets[TZ_LENGTH] = 0;
        }

        m_isDirty    = false;
        // Clearing m_comparable makes ensureComparable recompute the cached integers from the new
        // offsets.
        m_comparable = false;
    }

    /**
     * Method validate
     *
     * @return
     */
    public boolean validate() {

        // Marks the value clean and not comparable before checking, so on success the offsets
        // filled here are used directly by later reads.
        m_isDirty    = false;
        m_comparable = false;
        ensureOffsets();

        int start = leftTrim();

        // leftTrim reports -1 when nothing remains after trimming, and such text is invalid.
        if (start == -1) {
            return false;
        }

        int     end   = rightTrim() + 1;

        m_offsets[YEAR_OFFSET] = start;

        boolean signed = false;

        // A leading '+' or '-' is stepped over and reported to validateYear as signed. The year
        // slice still starts at the sign.
        if (signed = ((m_source[start] == '+') || (m_source[start] == '-'))) {
            ++start;
        }

        for (; start < end && CharacterClasses.isDigit(m_source[start]);
                ++start) {}

        m_offsets[YEAR_LENGTH] = start - m_offsets[0];

        if (!DateHelper.validateYear(m_source, m_offsets[YEAR_OFFSET],
                                     m_offsets[YEAR_LENGTH], signed)) {
            return false;
        }

        // The year must be followed by a '-' before the text ends.
        if ((start >= end) || (m_source[start] != '-')) {
            return false;
        }

        // Validate the month section of the date.
        m_offsets[MONTH_OFFSET] = ++start;

        // The month digits are counted rather than fixed at two, so validateMonth sees the real
        // length and can reject "2004-7" or "2004-123".
        for (; (start < end) && (CharacterClasses.isDigit(m_source[start]));
                ++start) {}

        m_offsets[MONTH_LENGTH] = start - m_offsets[MONTH_OFFSET];

        if (!DateHelper.validateMonth(m_source, m_offsets[MONTH_OFFSET],
                                      m_offsets[MONTH_LENGTH])) {
            return false;
        }

        // Validate the time zone section of the date.
        if (start < end) {
            // validateTimeZone is given m_offsets and TZ_OFFSET so that it records the zone there.
            // The length it leaves at TZ_LENGTH then advances start.
            if (DateHelper.validateTimeZone(m_source, start, end - start,
                                            m_offsets, TZ_OFFSET)) {
                start += m_offsets[TZ_LENGTH];
            } else {
                return false;
            }
        } else {
            m_offsets[TZ_OFFSET] = -1;
            m_offsets[TZ_LENGTH] = 0;
        }

        // The value is valid only if every trimmed character has been consumed.
        return start == end;
    }

    /**
     * Method castWithoutTimezone
     *
     * @param source
     * @param offsets
     */
    private void castWithoutTimezone(char[] source, int[] offsets) {

        // Takes only the year-month span of a date source, from the year start to the month end,
        // which drops the day. For example, a date "2004-07-15" with year at 0 and month at 5,
        // length 2, gives length 5 + 2 - 0 = 7, which is "2004-07". The first four offsets are
        // taken unchanged as positions in the source array given to attach.
        attach(source, offsets[0], offsets[2] + offsets[3] - offsets[0]);
        System.arraycopy(offsets, 0, m_offsets, 0, 4);

        m_offsets[TZ_OFFSET]     = -1;
        m_offsets[TZ_LENGTH]     = 0;
        m_isDirty          = false;
        m_comparable       = false;
    }

    /**
     * Method castWithTimezone
     *
     * @param source
     * @param offsets
     * @param tzOffset
     */
    private void castWithTimezone(char[] source, int[] offsets, int tzOffset) {

        // Builds new text from the source's year-month span followed directly by its timezone,
        // dropping everything in between. tzOffset is the index in the source's offsets array
        // where the zone start sits, with the zone length at the next index. For example,
        // "2004-07-15Z" has year-month length 7 and zone length 1. It becomes "2004-07Z", with the
        // month at m_offset + 5 and the zone at m_offset + 7.
        int offset          = offsets[0];
        int monthLength     = offsets[3];
        int yearMonthLength = offsets[2] + monthLength - offset;
        int tzLength        = offsets[tzOffset + 1];

        allocate(yearMonthLength + tzLength);
        System.arraycopy(source, offset, m_source, m_offset, yearMonthLength);

        m_offsets[0] = m_offset;
        m_offsets[1] = offsets[1];
        m_offsets[2] = m_offset + (offsets[2] - offsets[0]);
        m_offsets[3] = offsets[3];
        offset             = m_offset + yearMonthLength;

        System.arraycopy(source, offsets[tzOffset], m_source, offset, tzLength);

        m_offsets[TZ_OFFSET]     = offset;
        m_offsets[TZ_LENGTH]     = tzLength;
        m_isDirty          = false;
        m_comparable       = false;
    }

    /**
     * Method initialize
     *
     */
    protected void initialize() {
        // Sets this class's type id, 27. castFrom also uses 27 to recognize a same-type source.
        m_typeId = 27;
    }

    /**
     * Method castAttach
     *
     * @param typedValue
     * @param deep
     */
    protected void castAttach(AbstractTypedValue typedValue, boolean deep) {

        // After the parent copies the text, a clean and non-empty source's offsets are shifted by
        // the difference between the two start positions. For example, a source starting at 10
        // copied to a value starting at 0 gives a delta of -10, so a year at 10 moves to 0. The
        // cached integers and the comparable flag are copied too, so nothing is reparsed.
        super.castAttach(typedValue, deep);

        if (!m_isDirty &&!isEmpty()) {
            XSGYearMonth gYearMonth = ((XSGYearMonth) typedValue);

            ensureOffsets();

            int delta = m_offset - gYearMonth.m_offset;

            this.m_offsets[YEAR_OFFSET] = gYearMonth.m_offsets[YEAR_OFFSET]
                                          + delta;
            this.m_offsets[1] = gYearMonth.m_offsets[1];
            this.m_offsets[MONTH_OFFSET] = gYearMonth.m_offsets[MONTH_OFFSET]
                                           + delta;
            this.m_offsets[3] = gYearMonth.m_offsets[3];

            this.m_offsets[TZ_OFFSET] =
                check(gYearMonth.m_offsets[TZ_OFFSET], delta);
            this.m_offsets[TZ_LENGTH]  = gYearMonth.m_offsets[TZ_LENGTH];
            this.m_comparable          = gYearMonth.m_comparable;
            this.m_year                = gYearMonth.m_year;
            this.m_month               = gYearMonth.m_month;
            this.m_timeZone            = gYearMonth.m_timeZone;
        }
    }

    /**
     * Method castFrom
     *
     * @param value
     * @throws TLException
     */
    public void castFrom(TypedValue value) throws TLException {

        // The offsets array must exist before the cast helpers write into it.
        ensureOffsets();

        switch (value.getTypeId()) {

            // Casting from full date types.
            case 14 :
                {

                    // Get the components of the XSDate and attach it to ourself.
                    XSDate xsDate = (XSDate) value;

                    // The date's offsets are only filled by parse, so a dirty source is parsed
                    // before they are read.
                    if (xsDate.m_isDirty) {
                        xsDate.parse();
                    }

                    // Index 6 of the date's offsets holds its timezone start, which is -1 when the
                    // date has no zone. That same index is passed to castWithTimezone.
                    if (xsDate.m_offsets[6] == -1) {
                        castWithoutTimezone(xsDate.m_source, xsDate.m_offsets);
                    } else {
                        castWithTimezone(xsDate.m_source, xsDate.m_offsets, 6);
                    }

                    break;
                }

            case 15 :
                {

                    // Get the components of the TypedValue and attach it to ourself.
                    XSDateTime xsDateTime = (XSDateTime) value;

                    if (xsDateTime.m_isDirty) {
                        xsDateTime.parse();
                    }

                    // Index 14 of the date-time's offsets holds its timezone start, which is -1
                    // when absent.
                    if (xsDateTime.m_offsets[14] == -1) {
                        castWithoutTimezone(xsDateTime.m_source,
                                            xsDateTime.m_offsets);
                    } else {
                        castWithTimezone(xsDateTime.m_source,
                                         xsDateTime.m_offsets, 14);
                    }

                    break;
                }

            case 27 :
                {
                    XSGYearMonth xsGYearMonth = (XSGYearMonth) value;

                    // The same-type source is parsed first so that castAttach copies filled
                    // offsets rather than stale ones.
                    if (xsGYearMonth.m_isDirty) {
                        xsGYearMonth.parse();
                    }

                    castAttach(xsGYearMonth, false);

                    break;
                }

            // Direct copy of the lexical representation.
            case 1 :
            case 2 :
            case 4 :
            case 20 :
            case 21 :
            case 29 :
            case 30 :
            case 31 :
            case 34 :
            case 36 :
            case 37 :
            case 39 :
            case 40 :
            case 43 :
            case 48 :
            case 50 :
            case 57 :
            case 58 :
                {
                    // These source types hand over their raw text, which the check below validates
                    // when it is dirty.
                    attach(value.getArray(), value.getOffset(),
                           value.getLength());

                    break;
                }

            default :
                illegalCast(value);
        }

        // Only text still marked dirty needs full validation. castWithoutTimezone and
        // castWithTimezone mark the value clean themselves.
        if (!isEmpty()) {
            if (m_isDirty) {
                if (!validate()) {
                    invalidCast(value);
                }
            }

            validateExtended();
        }
    }

    /**
     * Method copyValue
     *
     * @param deep
     * @return
     */
    public TypedValue copyValue(boolean deep) {
        return new XSGYearMonth(this, deep);
    }

    /**
     * Method compare
     *
     * @param typedValue
     * @return
     * @throws TLException
     */
    public int compare(TypedValue typedValue) throws TLException {

        assert (typedValue != null) : "XSGYearMonth::compare(): typedValue is null.";
        assert (typedValue
                instanceof XSGYearMonth) : "XSGYearMonth::compare(): typedValue not gYearMonth.";

        XSGYearMonth xsGYearMonth = (XSGYearMonth) typedValue;

        // Both sides are parsed and cached before any comparison. Year and month decide first, and
        // the timezone is consulted only on a tie.
        ensureComparable();
        xsGYearMonth.ensureComparable();

        {
            int year = xsGYearMonth.m_year;
            int month = xsGYearMonth.m_month;

            if (m_year < year) {
                return -1;
            }

            if (m_year > year) {
                return 1;
            }

            if (m_month < month) {
                return -1;
            }

            if (m_month > month) {
                return 1;
            }
        }

        boolean containsTimeZone1 = hasExplicitTimeZone();
        boolean containsTimeZone2 = xsGYearMonth.hasExplicitTimeZone();

        // If only one operand has a timezone, then it is indeterminate.
        if (containsTimeZone1 != containsTimeZone2) {
            // If only one side has a zone, the order of the two values is not determined, so the
            // comparison throws instead of guessing.
            throw ValidityConstraint.nonDeterministicComparison(this.toString(),
                    (typedValue.toString()));
        }

        // Otherwise, both or neither have a timezone; compare the offsets.
        {
            int timeZone = xsGYearMonth.m_timeZone;

            // The sign is inverted because a larger offset means an earlier UTC start. For
            // example, "2004-07+05:00" against "2004-07Z" has 300 > 0, so it returns -1.
            return (m_timeZone < timeZone) ? 1
                                           : ((m_timeZone > timeZone) ? -1
                                                                      : 0);
        }
    }

    /**
     * Method hashCode
     *
     * @return
     */
    public final int hashCode() {
        // Numbers months in sequence, so 2004-07 hashes to 2004 * 12 + 7 = 24055. The timezone is
        // not included, so values that differ only in zone share a hash.
        return(getYear() * 12 + getMonth());
    }

    /**
     * Returns the value as a calendar set to midnight of the first day of
     * the month, with the zone offset set when a timezone is present.
     *
     * @return
     */
    public final GregorianCalendar getCalendar() {

        ensureComparable();

        // Stays -1 when there is no zone. When there is one, it is the zone in milliseconds:
        // +05:30 is 330 * 60000 = 19800000.
        int                   zoneOffset = -1;
        GregorianCalendar calendar;

        if (m_offsets[TZ_OFFSET] != -1) {
            zoneOffset = m_timeZone * 60000;
        }

        calendar = XSGDay.getMidnight(zoneOffset);

        // Calendar months count from zero, so the stored 7 becomes 6.
        calendar.set(Calendar.MONTH, m_month - 1);

        // A negative year is expressed as the BC era with a positive year. For example, -44
        // becomes era BC, year 44.
        if (m_year < 0) {
            calendar.set(Calendar.ERA, GregorianCalendar.BC);
            calendar.set(Calendar.YEAR, -m_year);
        } else {
            calendar.set(Calendar.YEAR, m_year);
        }

        calendar.set(Calendar.DATE, 1);

        if (m_offsets[TZ_OFFSET] != -1) {
            // The zone offset is set again after the date fields, so the calendar carries the
            // value's own offset.
            calendar.set(Calendar.ZONE_OFFSET, m_timeZone * 60000);
        }

        return calendar;
    }

    /**
     * Method ensureComparable
     *
     */
    private void ensureComparable() {

        if (m_isDirty) {
            parse();
        }

        // The year is parsed without its '-' and then negated, so "-0044" becomes -44. The month
        // is built from its two digit characters, so "07" gives 0 * 10 + 7 = 7. The zone minutes
        // are read from the text at the timezone start.
        if (!m_comparable) {
            int offset = m_offsets[YEAR_OFFSET];

            if (m_source[offset] == '-') {
                m_year = -SimpleIntParser.parseInt(m_source, offset + 1,
                                                   m_offsets[YEAR_LENGTH] - 1);
            } else {
                m_year = SimpleIntParser.parseInt(m_source, offset,
                                                  m_offsets[YEAR_LENGTH]);
            }

            offset  = m_offsets[MONTH_OFFSET];
            m_month = (m_source[offset] - '0') * 10 + m_source[offset + 1]
                      - '0';
            m_timeZone = DateHelper.getTimezoneOffset(m_source,
                    m_offsets[TZ_OFFSET]);
            m_comparable = true;
        }
    }

    /**
     * Method ensureOffsets
     *
     */
    protected void ensureOffsets() {

        // Creates the six-entry offsets array on first use. It is then reused for every later
        // parse, validate and cast.
        if (m_offsets == null) {
            m_offsets = new int[OFFSETS_LENGTH];
        }
    }

    /** Field YEAR_OFFSET */
    static final int YEAR_OFFSET = 0;

    /** Field YEAR_LENGTH */
    static final int YEAR_LENGTH = YEAR_OFFSET + 1;

    /** Field MONTH_OFFSET */
    static final int MONTH_OFFSET = YEAR_LENGTH + 1;

    /** Field MONTH_LENGTH */
    static final int MONTH_LENGTH = MONTH_OFFSET + 1;

    /** Field TZ_OFFSET */
    static final int TZ_OFFSET = MONTH_LENGTH + 1;

    /** Field TZ_LENGTH */
    static final int TZ_LENGTH = TZ_OFFSET + 1;

    /** Field OFFSETS_LENGTH */
    static final int OFFSETS_LENGTH = TZ_LENGTH + 1;
}
