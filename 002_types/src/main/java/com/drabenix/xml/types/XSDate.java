/*
 * Holds an xs:date as characters in a shared char buffer (m_source, m_offset, m_length), plus an
 * eight-slot m_offsets array that records where the year, month, day and time zone sit. Text is
 * attached first and read lazily. parse() or validate() fills m_offsets. ensureComparable() then
 * turns those characters into the integer fields m_year, m_month, m_day and m_timeZone (minutes),
 * which compare, getDate, getCalendar and toNativeBytes use. The two attach overloads go the other
 * way: they take numbers and write the text directly in canonical layout. The copy constructor,
 * duplicate, castAttach and castFrom carry parsed state across buffers by shifting the absolute
 * positions in m_offsets.
 */
package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.SimpleIntParser;
import com.drabenix.util.Strings;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeShort;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *
 * Representation of the XML Schema Primitive Datatype 'xs:date'.
 *
 */

public class XSDate extends XSAnyAtomicType {
            /**
             * Each table holds four (position, length) pairs in the order year, month, day, zone,
             * indexed by the constants below. parse copies this one when the value is blank, so
             * every position becomes -1.
             */
            private static final int[] OFFSETS_ERROR           = {-1,0, -1,0,  -1,0,  -1,0};
    /**
     * Layout of "YYYY-MM-DD" relative to the value start: year at 0 for 4 characters, month at 5,
     * day at 8. The zone pair is filled later by parse.
     */
    private static final int[] OFFSETS_DATE            = { 0,4,  5,2,  8,2,   0,0};
    /**
     * A leading '-' moves each field one character right, and the year length of 5 includes the
     * sign, as in "-0044-03-15".
     */
    private static final int[] OFFSETS_NEGATIVE_DATE   = { 0,5,  6,2,  9,2,   0,0};

    /**
     * Even slots of m_offsets hold absolute positions in m_source and odd slots hold lengths.
     */
    public static final int YEAR_OFFSET        = 0;
    public static final int YEAR_LENGTH        = 1;
    public static final int MONTH_OFFSET       = 2;
    public static final int MONTH_LENGTH       = 3;
    public static final int DAY_OFFSET         = 4;
    public static final int DAY_LENGTH         = 5;
    public static final int TZ_OFFSET          = 6;
    public static final int TZ_LENGTH          = 7;

    static final int OFFSETS_LENGTH = 8;
    /**
     * A TZ_OFFSET slot of -1 marks a date with no zone part. It is allocated lazily by
     * ensureOffsets.
     */
    protected int[] m_offsets;

    /**
     * Set once the integer fields match the current text. parse clears it so that ensureComparable
     * re-reads the digits.
     */
    private boolean m_comparable;
    private int     m_year;
    private int     m_month;
    private int     m_day;
    private int     m_timeZone;            //-- This is the timezone offset in minutes
    /**
     * Milliseconds computed from the fields and the zone. getDate treats 0 as not yet computed.
     */
    protected long  m_date;

    private static final int PLUS_FOURTEEN_HOURS  = +(14 * 60);
    private static final int MINUS_FOURTEEN_HOURS = -(14 * 60);
    /**
     * 1440. Half of it, 720 minutes, bounds the zone range used by inCanonicalForm.
     */
    private static final int MINUTES_PER_DAY      = 24 * 60;

    public XSDate() {
    }

    public XSDate(char[] xml, int offset, int length) {
        super(xml, offset, length);
    }

    public XSDate(CharArrayReference reference) {
        super(reference);
    }

    protected XSDate(XSDate from, boolean readOnly) {
        super(from, readOnly);
        // Offsets are absolute positions in m_source, so the year, month, day and zone positions are
        // moved by the difference between the two base offsets.
        if (from.m_offsets != null) {
            m_offsets = new int[from.m_offsets.length];
            System.arraycopy(from.m_offsets, 0, m_offsets, 0, m_offsets.length);
            if (from.m_offset != m_offset) {
                final int offsetDifference = (from.m_offset - m_offset);
                m_offsets[YEAR_OFFSET] -= offsetDifference;
                m_offsets[MONTH_OFFSET] -= offsetDifference;
                m_offsets[DAY_OFFSET] -= offsetDifference;
                if (m_offsets[TZ_OFFSET] != -1) {
                    m_offsets[TZ_OFFSET] -= offsetDifference;
                }
            }
        }
        // The integer fields are copied as they are, so the copy can compare without re-reading
        // the text.
        m_year = from.m_year;
        m_month = from.m_month;
        m_day = from.m_day;
        m_timeZone = from.m_timeZone;
        m_date = from.m_date;
    }

    protected XSDate(String xml) {
        // Attaches over the whole character array of the string, starting at position 0.
        attach(xml.toCharArray(), 0, xml.length());
    }

    /**
     * Gets a value indicating whether this date has a explicit time zone.
     *
     * @return True if the date is explictly time zone qualified;
     * False otherwise.  Note that a time zone of Z sets this to
     * true.
     */
    public boolean hasExplicitTimeZone() {
        // Parsing first makes sure the TZ_OFFSET slot describes the current text.
        if (m_isDirty) {
            parse();
        }
        // Either a located zone part in the text or a nonzero stored offset counts as a zone.
        return m_offsets[TZ_OFFSET] != -1 || (m_timeZone != 0);
    }

    /**
     * @see com.drabenix.xml.types.AbstractTypedValue#compare
     */
    public int compare(TypedValue typedvalue) throws TLException {
        assert (typedvalue != null) : "XSDate::compare(): typedValue is null.";
        assert (typedvalue instanceof XSDate) : "XSDate::compare(): typedValue is not a date";

        XSDate otherDate = (XSDate)typedvalue;

        // Both sides need their integer fields before any of the comparison helpers below can run.
        ensureComparable();
        otherDate.ensureComparable();

        boolean thisHasTimeZone = hasExplicitTimeZone();
        boolean otherHasTimeZone = otherDate.hasExplicitTimeZone();

        // With equal offsets both dates shift by the same amount, so the fields can be compared
        // directly. For example, 2020-01-02+05:00 against 2020-01-01+05:00 gives 1.
        if (thisHasTimeZone && otherHasTimeZone) {
            return (m_timeZone == otherDate.m_timeZone)
                 ? compareNoTimeZones(otherDate)
                 : compareWithTimeZones(otherDate);
        }

        // Only one side is zoned. compareMixedTimeZones either decides or throws; when the zoned
        // date is the argument, the call is made with the roles swapped and the result negated.
        if (thisHasTimeZone) {
            return compareMixedTimeZones(this, otherDate);
        }

        if (otherHasTimeZone) {
            return -compareMixedTimeZones(otherDate, this);
        }

        // Neither side is zoned, so the year, month and day are compared plainly.
        return compareNoTimeZones(otherDate);
    }

    /**
     * Compares this date with that date, treating both as time zone qualified.
     *
     * @return The result of the comparison.
     */
    public final int safeCompare(XSDate that){
        // No explicit-zone check is made here, so a date without a zone is compared using whatever
        // m_timeZone holds.
        ensureComparable();
        that.ensureComparable();
        if (this.m_timeZone == that.m_timeZone) {
            return compareNoTimeZones(that);
        }
        return compareWithTimeZones(that);
    }

    /*
     * @see com.drabenix.xml.types.TypedValue#duplicate
     */
    public void duplicate(XSDate fromDate) {
        // The text is copied into this object's own buffer. When the source is parsed, its
        // positions are moved by the difference in base offsets; for example, a source at 10 and a
        // target at 0 turn a year position of 10 into 0.
        allocate(fromDate.m_length);
        System.arraycopy(fromDate.m_source, fromDate.m_offset, m_source, m_offset, fromDate.m_length);
        m_isDirty = fromDate.m_isDirty;
        if (!m_isDirty) {
            ensureOffsets();
            System.arraycopy(fromDate.m_offsets, 0, m_offsets, 0, m_offsets.length);
            final int diff = m_offset - fromDate.m_offset;
            m_offsets[YEAR_OFFSET] += diff;
            m_offsets[MONTH_OFFSET] += diff;
            m_offsets[DAY_OFFSET] += diff;
            if (m_offsets[TZ_OFFSET] != -1) {
                m_offsets[TZ_OFFSET] += diff;
            }
            m_year = fromDate.m_year;
            m_month = fromDate.m_month;
            m_day = fromDate.m_day;
            m_timeZone = fromDate.m_timeZone;
            m_date = fromDate.m_date;
        }
    }

    /**
     * Returns the offset or length of one of the components year, month, day, or time zone.
     *
     * @param component must be one of the valid constants defined in the class.
     */
    public final int get (int component) {
        this.ensureComparable();
        // Valid components are 0 to 7, the constants declared at the top of the class.
        assert (component >= 0) && (component < m_offsets.length) : new StringBuffer().append("XSDate::get(): component unknown ").append(component).toString();
        return m_offsets[component];
    }

    public final int getTimeZoneOffset() {
        this.ensureComparable();
        // Minutes east of UTC, for example 330 for +05:30.
        return m_timeZone;
    }

    /**
     *  Sets the internal values of the buffer based on the passed in Calendar Object.
     *
     */
    public final void attach(Calendar calendar) {
        // A null calendar leaves the value empty.
        if(calendar == null){
            this.makeEmpty();
        } else {
            m_day = calendar.get(Calendar.DATE);
            // Calendar.MONTH counts from 0, hence the +1.
            m_month = calendar.get(Calendar.MONTH) + 1;
            m_year = calendar.get(Calendar.YEAR);
            // ZONE_OFFSET plus DST_OFFSET gives milliseconds including daylight saving; dividing by
            // 60000 keeps minutes, as in the rest of the class.
            m_timeZone = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))/60000;
            // The value from DateHelper.inMilliseconds for the date, shifted by the zone; for
            // example, a zone of +60 subtracts 3,600,000.
            m_date = DateHelper.inMilliseconds(m_year, m_month, m_day) -
                (m_timeZone * 60000);

            m_comparable = true;
            m_isDirty = false;

            // The base size of 6 covers the two hyphens and the two-digit month and day. The year
            // adds at least 4, and the zone adds 1 for 'Z' or 6 for "+hh:mm"; for example, 2021
            // with +02:00 needs 6+4+6=16 characters.
            int canonicalSize = 6;
            ensureOffsets();
            m_offsets[YEAR_LENGTH] = Math.max(4, Arithmetic.countDigits(m_year));
            canonicalSize += m_offsets[YEAR_LENGTH];
             // If the timezone is zero, then this date is written with 'Z'.
            canonicalSize += (m_timeZone == 0)? 1 : 6;
            allocate(canonicalSize, false);
            int index = m_offset;
            m_offsets[YEAR_OFFSET] = index;
            if (m_year < (long)0) {
                m_source[index++] = '-';
            }
            int year = m_year;
            // Digits are written right to left, ending at the last year position. Once year
            // reaches 0 the remaining places get '0', so 33 becomes "0033".
            for (int end = m_offsets[YEAR_OFFSET] + m_offsets[YEAR_LENGTH] - 1; end >= index; end--) {
                m_source[end] = (char)((year % 10) + '0');
                year /= 10;
            }
            index += m_offsets[YEAR_LENGTH];
            m_source[index++] = '-';
            m_offsets[MONTH_OFFSET] = index;
            m_offsets[MONTH_LENGTH] = 2;
            m_source[index++] = (char)((m_month / 10) + '0');
            m_source[index++] = (char)((m_month % 10) + '0');
            m_source[index++] = '-';
            m_offsets[DAY_OFFSET] = index;
            m_offsets[DAY_LENGTH] = 2;
            m_source[index++] = (char)((m_day / 10) + '0');
            m_source[index++] = (char)((m_day % 10) + '0');
            // The zone is written directly after the two day digits.
            m_offsets[TZ_OFFSET] = index;
            if (m_timeZone == 0) {
                m_offsets[TZ_LENGTH] = 1;
                m_source[index] = 'Z';
            } else {
                m_offsets[TZ_LENGTH] = 6;
                int timeZone = m_timeZone;
                if (m_timeZone < 0) {
                    timeZone = -timeZone;
                    m_source[index++] = '-';
                } else {
                    m_source[index++] = '+';
                }
                // Splits the minutes into hours and minutes; for example, -330 gives '-' and then
                // "05:30".
                int hours = timeZone / 60;
                int minutes = timeZone % 60;
                m_source[index++] = (char)((hours / 10) + '0');
                m_source[index++] = (char)((hours % 10) + '0');
                m_source[index++] = ':';
                m_source[index++] = (char)((minutes / 10) + '0');
                m_source[index] = (char)((minutes % 10) + '0');
            }
        }
    }

    /**
     * Sets the internal values of the buffer based on the passed in values.
     * Sets the buffer to the canonical form while attaching
     *
     * @param year The year of this date.
     * @param month The month of this date
     * @param day The day of this date
     * @param hasTimeZone A value indicating if this date has a timezone at all.
     * @param timeZone The timezone of the date as the GMT offset in milliseconds [0 = GMT + 0 hours]
     */
    public final void attach(int year, final int month, final int day,
                             final boolean hasTimeZone, int timeZone)
    {
        m_year = year;
        m_month = month;
        m_day = day;
        // The parameter is in milliseconds, but the field keeps minutes: 19,800,000 becomes 330.
        m_timeZone = timeZone / 60000;
        // Zero forces getDate to recompute the milliseconds on its next call.
        m_date = 0;

        ensureOffsets();
        int canonicalSize = 6;
        // The year takes at least four digits, plus one position for a leading minus, so -44 is
        // written as "-0044".
        m_offsets[YEAR_LENGTH] = Math.max((year < 0)? 5: 4, Arithmetic.countDigits(year));
        canonicalSize += m_offsets[YEAR_LENGTH];
        if (hasTimeZone) {
            canonicalSize += (timeZone == 0)? 1: 6;
        }
        allocate(canonicalSize, false);
        int index = m_offset;
        m_offsets[YEAR_OFFSET] = index;
        // After the sign is written, the year is made positive so that the digit loop below sees a
        // positive value. The loop stops at index, which is now past the sign.
        if (year < (long)0) {
            m_source[index++] = '-';
            year = -year;
        }
        for (int end = m_offsets[YEAR_OFFSET] + m_offsets[YEAR_LENGTH] - 1; end >= index; end--) {
            m_source[end] = (char)((year % 10) + '0');
            year /= 10;
        }
        // Skips the year digits, minus the sign already passed. For -44 at offset 0, index goes
        // from 1 to 5, which is where the hyphen goes.
        index += m_offsets[YEAR_LENGTH] - ((m_year < 0)? 1: 0);
        m_source[index++] = '-';

        m_offsets[MONTH_OFFSET] = index;
        m_offsets[MONTH_LENGTH] = 2;
        m_source[index++] = (char)((month / 10) + '0');
        m_source[index++] = (char)((month % 10) + '0');
        m_source[index++] = '-';

        m_offsets[DAY_OFFSET] = index;
        m_offsets[DAY_LENGTH] = 2;
        m_source[index++] = (char)((day / 10) + '0');
        m_source[index++] = (char)((day % 10) + '0');


        if (hasTimeZone) {
            m_offsets[TZ_OFFSET] = index;
            // A 'Z' zone and the no-zone case mark the text as canonical; a nonzero offset does
            // not.
            if (timeZone == 0) {
                m_offsets[TZ_LENGTH] = 1;
                m_source[index] = 'Z';
                markAsCanonical();
            } else {
                m_offsets[TZ_LENGTH] = 6;
                if (timeZone < 0) {
                    timeZone = -timeZone;
                    m_source[index++] = '-';
                } else {
                    m_source[index++] = '+';
                }

                // timeZone is still in milliseconds here. After the sign is taken off, -19,800,000
                // gives 330 minutes, which is 05 hours and 30 minutes.
                int minutes = timeZone / 60000;
                int hours = minutes / 60;
                minutes = minutes % 60;
                m_source[index++] = (char)((hours / 10) + '0');
                m_source[index++] = (char)((hours % 10) + '0');
                m_source[index++] = ':';
                m_source[index++] = (char)((minutes / 10) + '0');
                m_source[index] = (char)((minutes % 10) + '0');
            }
        } else {
            // Both slots are set to -1 so that hasExplicitTimeZone and the other readers see no
            // zone.
            m_offsets[TZ_OFFSET] = -1;
            m_offsets[TZ_LENGTH] = -1;
            markAsCanonical();
        }
        m_isDirty = false;
    }

    /**
     * Returns a long representing the date in milliseconds
     */
    public long getDate (){
        // A stored 0 is taken as not computed, so a date whose value really is 0 is recomputed on
        // every call.
        if(m_isDirty || m_date == 0) {
            if(m_isDirty) {
                parse();
            }
            ensureComparable();
            m_date = DateHelper.inMilliseconds(m_year, m_month, m_day) -
                (m_timeZone * 60000);
        }
        return m_date;
    }

    /**
     * Returns the year component of the date converted to an integer.
     * @param year -- This must be an xs:integer
     */
    public void getYear(XSInteger year) {
        if (isEmpty()) {
            year.makeEmpty();
        } else {
            if(m_isDirty) {
                parse();
            }
            // Hands the year's characters, including any leading '-', to the integer, which reads
            // them itself.
            year.attach(m_source, m_offsets[YEAR_OFFSET], m_offsets[YEAR_LENGTH]);
        }
    }

    /**
     * Returns the month component of the date converted to an integer.
     */
    public void getMonth(XSInteger month) {
        if (isEmpty()) {
            month.makeEmpty();
        } else {
            if (m_isDirty) {
                parse();
            }
            // The month span is always two characters after parse or attach.
            month.attach(m_source, m_offsets[MONTH_OFFSET], m_offsets[MONTH_LENGTH]);
        }
    }

    /**
     * Returns the day component of the date converted to an integer.
     */
    public void getDay(XSInteger day){
        if(isEmpty()) {
            day.makeEmpty();
        } else {
            if (m_isDirty) {
                parse();
            }
            // The day span is always two characters after parse or attach.
            day.attach(m_source, m_offsets[DAY_OFFSET], m_offsets[DAY_LENGTH]);
        }
    }

    /**
     * Returns the timezone from this date.
     */
    public void getTimezone(XSDayTimeDuration timezone) {
        if (isEmpty()) {
            timezone.makeEmpty();
        } else if (hasExplicitTimeZone()) {
            // DateHelper reads the zone text that starts at the stored position.
            DateHelper.attachTimezone(timezone, m_source, m_offsets[TZ_OFFSET]);
        } else {
            timezone.makeEmpty();
        }
    }

    /**
     * @see com.drabenix.xml.types.TypedValue#parse
     */
    void parse() {
        ensureOffsets();

        // A -1 start means the value holds no non-blank character. Every slot is then set to -1
        // and nothing else is located.
        int valueStart = leftTrim();
        if (valueStart == -1) {
            System.arraycopy(OFFSETS_ERROR, 0, m_offsets, 0, OFFSETS_ERROR.length);
            return;
        }
        int valueEnd = rightTrim() + 1;

        // The table is chosen by whether the first non-blank character is a minus sign.
        int[] offsets = (m_source[valueStart] != '-')? OFFSETS_DATE: OFFSETS_NEGATIVE_DATE;
        // i advances twice per pass, so even slots get a position shifted by valueStart and odd
        // slots get a length. For example, with valueStart 3 and "2021-05-06", the year is at 3,
        // the month at 8 and the day at 11.
        for (int i = 0; i < (DAY_OFFSET + 2); ) {
            m_offsets[i] = offsets[i++] + valueStart;
            m_offsets[i] = offsets[i++];
        }
        // Handles years longer than the table allows by moving to the real hyphen. For
        // "12345-06-07" at 0, the month is expected at 5, but the character at 4 is '5'. The
        // hyphen is at 5, so everything shifts by 1: year length 5, month at 6, day at 9.
        if (m_source[m_offsets[MONTH_OFFSET]-1] != '-') {
            int offset = m_offsets[MONTH_OFFSET];
            int hyphen = Strings.indexOf(m_source, '-', offset);
            offset = hyphen - (offset - 1);
            m_offsets[YEAR_LENGTH] += offset;
            m_offsets[MONTH_OFFSET] += offset;
            m_offsets[DAY_OFFSET] += offset;
        }
        // Anything after the two day digits, up to the trimmed end, is taken as the zone.
        if (m_offsets[DAY_OFFSET] + m_offsets[DAY_LENGTH] < valueEnd) {
            m_offsets[TZ_OFFSET] = m_offsets[DAY_OFFSET] + m_offsets[DAY_LENGTH];
            m_offsets[TZ_LENGTH] = valueEnd - m_offsets[TZ_OFFSET];
        } else {
            m_offsets[TZ_OFFSET] = -1;
        }
        m_isDirty = false;
        // The positions changed, so the integer fields must be read again by ensureComparable.
        m_comparable = false;
    }

    /**
     * @see com.drabenix.xml.types.TypedValue#validate
     */
    public boolean validate() {
        // Resets the derived state first, so that after validation the fields are re-read and the
        // milliseconds are recomputed.
        m_isDirty = false;
        m_comparable = false;
        m_date = 0;
        boolean isValid = false;
        int valueStart = leftTrim();

        if (valueStart == -1) {
            return false;
        }
        ensureOffsets();
        int valueEnd = rightTrim() + 1;

        // DateHelper checks the year, month and day and fills their slots in m_offsets.
        isValid = DateHelper.validateDate(m_source, valueStart, valueEnd - valueStart, m_offsets);
        if (isValid) {
            valueStart = m_offsets[DAY_OFFSET] + m_offsets[DAY_LENGTH];

            // Any characters left after the day must form a valid zone. With none left, the zone
            // slot is set to -1 with length 0.
            if (valueStart < valueEnd) {
                isValid = DateHelper.validateTimeZone(m_source, valueStart, valueEnd - valueStart, m_offsets, TZ_OFFSET);
            } else {
                m_offsets[TZ_OFFSET] = -1;
                m_offsets[TZ_LENGTH] = 0;
            }
        }

        return isValid;
    }

    protected void initialize() {
        // This is the id that castFrom treats as another XSDate.
        m_typeId = 14;
    }

    /**
     * Overrides the AbstractTypeValue method; this then copies the parsed
     * components and offsets of the source date.
     *
     *
     */
    protected void castAttach(AbstractTypedValue fromValue, boolean readOnly ) {
        super.castAttach(fromValue, readOnly);
        // The copy is made only when the base copy left a parsed, non-empty value. The integer
        // fields are taken over, and the positions are moved by the difference in base offsets.
        if (!m_isDirty && !isEmpty()) {
            final XSDate fromDate = (XSDate)fromValue;
            ensureOffsets();
            m_comparable = fromDate.m_comparable;
            m_year = fromDate.m_year;
            m_month = fromDate.m_month;
            m_day = fromDate.m_day;
            m_timeZone = fromDate.m_timeZone;
            m_date = fromDate.m_date;
            final int diff = m_offset - fromDate.m_offset;

            m_offsets[YEAR_OFFSET] = fromDate.m_offsets[YEAR_OFFSET] + diff;
            m_offsets[YEAR_LENGTH] = fromDate.m_offsets[YEAR_LENGTH];
            m_offsets[MONTH_OFFSET] = fromDate.m_offsets[MONTH_OFFSET] + diff;
            m_offsets[MONTH_LENGTH] = fromDate.m_offsets[MONTH_LENGTH];
            m_offsets[DAY_OFFSET] = fromDate.m_offsets[DAY_OFFSET] + diff;
            m_offsets[DAY_LENGTH] = fromDate.m_offsets[DAY_LENGTH];
            m_offsets[TZ_OFFSET] = check(fromDate.m_offsets[TZ_OFFSET], diff);
            m_offsets[TZ_LENGTH] = fromDate.m_offsets[TZ_LENGTH];
        }
    }

    public final void removeExplicitTimeZone () {
        // The zone is always the last part of the value, so shortening m_length by its length
        // drops it; "2021-03-04+05:00" goes from 16 to 10 characters.
        if (hasExplicitTimeZone()) {
            m_offsets[TZ_OFFSET] = -1;
            m_length -= m_offsets[TZ_LENGTH];
            m_offsets[TZ_LENGTH] = -1;
            m_timeZone = 0;
        }
    }

    public byte[] toNativeBytes () {
        try {
            ensureComparable();
            // The byte form is the day count from DateHelper.inEpochDays as a NativeInteger,
            // followed by the zone in minutes as a NativeShort. Zones of up to 840 minutes fit in
            // a short.
            final NativeInteger date = new NativeInteger((int)DateHelper.inEpochDays(m_year, m_month, m_day));
            final NativeShort tz = new NativeShort((short)m_timeZone);

            final ByteArrayOutputStream baos = new ByteArrayOutputStream();

            baos.write(date.getCanonicalForm());
            baos.write(tz.getCanonicalForm());

            baos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            assert false : "XSDate::toNativeBytes- Internal Error - Overflowed.";
            return null;
        }
    }

    public TypedValue copyValue( boolean readOnly ) {
        return new XSDate(this,readOnly);
    }

    /**
     * Casts from a string-like value, a date or a datetime.
     *
     * @param value The value to cast from.
     */
    public void castFrom(TypedValue value) throws TLException {
        ensureOffsets();
        // Cleared so that the integer fields are re-read from whatever text the cast leaves
        // behind.
        m_comparable = false;

        switch (value.getTypeId()) {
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
            case 58:
                // These source types hand over their characters as date text. The text is checked
                // by validate below when it is left dirty.
                attach(value.getArray(), value.getOffset(), value.getLength());
                break;
            case 14:
                XSDate date = (XSDate)value;

                // The source must be parsed so that its offsets are valid to copy.
                if(date.m_isDirty) {
                    date.parse();
                }
                castAttach(date, false);
                ensureOffsets();
                System.arraycopy(date.m_offsets, 0, m_offsets, 0, OFFSETS_LENGTH);
                // When the buffers differ, the copied absolute positions are made relative by
                // subtracting the source's base offset.
                if (m_source != date.m_source) {
                    final int offset = date.getOffset();
                    m_offsets[YEAR_OFFSET] -= offset;
                    m_offsets[MONTH_OFFSET] -= offset;
                    m_offsets[DAY_OFFSET] -= offset;
                    if (hasExplicitTimeZone()) {
                        m_offsets[TZ_OFFSET] -= offset;
                    }
                }
                break;
            case 15: // xs:datetime --> xs:date
                if (!value.isEmpty()) {
                    XSDateTime datetime = (XSDateTime)value;

                    if(datetime.m_isDirty) {
                        datetime.parse();
                    }
                    //-- We should only copy up through the XSDate
                    final int datelength = datetime.m_offsets[DAY_OFFSET] + 2 - datetime.m_offset;
                    m_isDirty = datetime.m_isDirty;
                    System.arraycopy(datetime.m_offsets, 0, m_offsets, 0, 8);
                    // In the datetime's offsets, slots 14 and 15 are read as its zone position and
                    // length, with a length of -1 meaning no zone.
                    if (datetime.m_offsets[15] == -1) {
                        allocate(datelength);
                    } else {
                        allocate(datelength + datetime.m_offsets[15]);
                    }
                    // The date part goes to position 0 of this buffer, and any zone is appended
                    // directly after it.
                    System.arraycopy(datetime.m_source, datetime.m_offset, m_source, 0, datelength);

                    if(datetime.hasExplicitTimeZone()) {
                        System.arraycopy(datetime.m_source, datetime.m_offsets[14], m_source, datelength, datetime.m_offsets[15]);
                        // Re-attaches over the whole buffer, date plus zone, before the zone slots
                        // are set to sit right after the date.
                        attach(m_source, 0, datelength + datetime.m_offsets[15]);
                        m_offsets[TZ_OFFSET] = datelength;
                        m_offsets[TZ_LENGTH] = datetime.m_offsets[15];
                    } else {
                        m_offsets[TZ_OFFSET] = -1;
                        m_offsets[TZ_LENGTH] = -1;
                    }
                } else {
                    // An empty datetime gives an empty date, marked dirty.
                    makeEmpty();
                    m_isDirty = true;
                }
                break;
            default:
                illegalCast(value);
        }
        if (!isEmpty()) {
            // Dirty text must pass validate, or the cast fails through invalidCast. Every
            // non-empty result also goes through validateExtended.
            if (m_isDirty && !validate()) {
                invalidCast(value);
            }

            validateExtended();
        }
    }

    /**
     * @see com.drabenix.xml.types.TypedValue#getCanonicalForm
     */
    public void inCanonicalForm(TypedValue canonical) {
        if (m_isDirty) {
           parse();
        }
        ensureOffsets();

        int tzOffset = m_offsets[TZ_OFFSET];

        // With no zone or a 'Z' zone, the text is already canonical. A copy attaches the span from
        // the year to the end of the day or the zone.
        if ((tzOffset == -1) || (m_source[tzOffset] == 'Z')) {
            if (canonical != this) {
                int length =
                    ((tzOffset == -1)
                        ? m_offsets[DAY_OFFSET] + m_offsets[DAY_LENGTH]
                        : tzOffset + m_offsets[TZ_LENGTH]) - m_offsets[YEAR_OFFSET];
                canonical.attach(m_source, m_offsets[YEAR_OFFSET], length);
            }
        } else {
            // Any other zone needs the integer fields, because the date may move by a day.
            ensureComparable();

            int day = m_day;
            int timezoneOffset = m_timeZone;
            int[] offsets = null;
            int month = m_month, year = m_year;
            boolean yearOverflow = false;

            // Bring the time zone into the range (-12:00, +12:00], moving the day accordingly.
            if (timezoneOffset > MINUTES_PER_DAY / 2) {
                day--;
                timezoneOffset -= MINUTES_PER_DAY;
            } else if (timezoneOffset < -(MINUTES_PER_DAY / 2) + 1) {
                day++;
                timezoneOffset += MINUTES_PER_DAY;
            }

            assert (timezoneOffset <= MINUTES_PER_DAY / 2) &&
                   (timezoneOffset > -(MINUTES_PER_DAY / 2)) : "XSDate::inCanonicalForm: timeZone is out of range.";

            // Rolls past the end of the original month into the next month and year. There is no
            // year 0 in this scheme, so stepping onto it moves to 1 and sets yearOverflow.
            if (day > DateHelper.daysInMonth(m_year, m_month)) {
                day = 1;
                if (++month == 13) {
                    month = 1;
                    if (++year == 0) {
                        year = 1;
                        yearOverflow = true;
                    }
                }
            } else if (day < 1) {
                if (--month == 0) {
                    month = 12;
                    if (--year == 0) {
                        year = -1;
                        yearOverflow = true;
                    }
                }
                day = DateHelper.daysInMonth(year, month);
            }

            final int myYearLen = DateHelper.yearLength(m_year);
            int yearLen = DateHelper.yearLength(year);

            if (year < 0) {
                offsets = OFFSETS_NEGATIVE_DATE;
            } else {
                offsets = OFFSETS_DATE;
            }

            if (offsets[YEAR_LENGTH] < yearLen) {
                offsets = new int[offsets.length];
                System.arraycopy(OFFSETS_NEGATIVE_DATE, 0, offsets, 0, offsets.length);
                offsets[MONTH_OFFSET] += (yearLen - offsets[YEAR_LENGTH]);
                offsets[DAY_OFFSET] += (yearLen - offsets[YEAR_LENGTH]);
                offsets[YEAR_LENGTH] = yearLen;
            }

            // The new buffer is the old length adjusted by the change in year width.
            final int bufferLen = (yearLen - myYearLen) + m_length;
            final char[] thisSource = m_source;
            final int thisOffset = m_offset;
            final int thisLength = m_length;
            int index;

            canonical.allocate(bufferLen);
            char[] source = canonical.getArray();
            final int offset = canonical.getOffset();

            index = offset + offsets[YEAR_OFFSET];
            if (year != m_year) {
                if (yearLen == myYearLen) {
                    // The old text is copied so that its month, day and zone stay in place. When
                    // the year width changes, the copy is shifted by one character either way, and
                    // the year is then rewritten right to left.
                    System.arraycopy(thisSource, thisOffset, source, index, thisLength);
                } else if (yearLen < myYearLen) {
                    System.arraycopy(thisSource, (thisOffset + 1), source, index, (thisLength - 1));
                } else {
                    System.arraycopy(thisSource, thisOffset, source, (index + 1), thisLength);
                }
                if (year < 0) {
                    source[index++] = '-';
                    year = -year;
                    yearLen--;
                }
                while (yearLen > 0) {
                    source[(index + (--yearLen))] = (char)('0' + year % 10);
                    year /= 10;
                }
            } else {
                System.arraycopy(thisSource, thisOffset, source, index, thisLength);
            }
            // The month and day are rewritten only when they changed, or when the year crossed
            // zero.
            if ((month != m_month) || yearOverflow) {
               index = offset + offsets[MONTH_OFFSET];
               source[index] = (char)('0' + month / 10);
               source[(index + 1)] = (char)('0' + month % 10);
            }
            if ((day != m_day) || yearOverflow) {
               index = offset + offsets[DAY_OFFSET];
               source[index] = (char)('0' + day / 10);
               source[(index + 1)] = (char)('0' + day % 10);
            }
            // The new zone text is written directly after the two day digits.
            if (((timezoneOffset != m_timeZone) && (timezoneOffset != 0)) || yearOverflow) {
                index = offset + offsets[DAY_OFFSET] + 2;
                DateHelper.storeTimezoneOffset(source, index, timezoneOffset);
            }
        }
    }

    private void ensureComparable() {
        if (m_isDirty) {
            parse();
        }

        // Only the located characters are read. The month and day are two decimal digits each, so
        // '0','7' gives 7; a leading '-' on the year negates the parsed digits.
        if (!m_comparable && !isEmpty()) {
            int valueStart = m_offsets[YEAR_OFFSET];
            int valueLength = m_offsets[YEAR_LENGTH];

            if (m_source[valueStart] == '-') {
                m_year = -SimpleIntParser.parseInt(m_source, valueStart + 1, valueLength - 1);
            } else {
                m_year = SimpleIntParser.parseInt(m_source, valueStart, valueLength);
            }
            m_month = ((m_source[m_offsets[MONTH_OFFSET]] - '0') * 10) +
                       (m_source[m_offsets[MONTH_OFFSET] + 1] - '0');
            m_day = ((m_source[m_offsets[DAY_OFFSET]] - '0') * 10) +
                     (m_source[m_offsets[DAY_OFFSET] + 1] - '0');
            // DateHelper converts the zone text at the stored position into minutes.
            m_timeZone = DateHelper.getTimezoneOffset(m_source, m_offsets[TZ_OFFSET]);
            m_comparable = true;
        }
    }

    /**
     * Compares this date to that date.
     * @param that1 The date to compare with.
     * @return 0 if the two objects are equal, 1 if this > that1 and -1 if this < that1
     */
    private int compareNoTimeZones (XSDate that1){
        assert (that1 != null) : "XSDate::compareNoTimeZones(): xsDate is null.";
        assert !m_isDirty : "XSDate::compareNoTimeZones(): this is not parsed.";
        assert !that1.m_isDirty : "XSDate::compareNoTimeZones(): xsDate is not parsed.";

        // Fields are compared in order of significance, and only the sign of each difference is
        // returned.
        int yeardiff = this.m_year-that1.m_year;
        if (yeardiff > 0) {
            return 1;
        } else if (yeardiff < 0){
            return -1;
        }

        // years match, so check month diff
        int monthdiff = this.m_month - that1.m_month;
        if (monthdiff > 0) {
            return 1;
        } else if (monthdiff < 0){
            return -1;
        }

        //month match, so check day diff
        int daydiff = this.m_day - that1.m_day;
        if (daydiff > 0) {
            return 1;
        } else if (daydiff < 0){
            return -1;
        }

        return 0;
    }

    private int compareWithTimeZones(XSDate xsDate) {
        assert (xsDate != null) : "XSDate::compareWithTimeZones(): xsDate is null.";
        assert !m_isDirty : "XSDate::compareWithTimeZones(): this is not parsed.";
        assert !xsDate.m_isDirty : "XSDate::compareWithTimeZones(): xsDate is not parsed.";

      int d1 = m_day;
      int M1 = m_month;
      int y1 = m_year;
      int d2 = xsDate.m_day;
      int M2 = xsDate.m_month;
      int y2 = xsDate.m_year;

      // A positive zone moves the date back one day and replaces the zone with 1440 minus it; a
      // zero or negative zone keeps the day and uses its negation. For 2020-03-01+02:00, the day
      // becomes 29 February 2020 and timeZone1 becomes 1320.
      int timeZone1;
      if (m_timeZone > 0) {
          d1--;
          timeZone1 = MINUTES_PER_DAY - m_timeZone;
          if (d1 == 0) {
              M1--;
              if (M1 == 0) {
                  y1--;
                  M1 = 12;
              }
              d1 =  DateHelper.daysInMonth(y1, M1);
          }
      } else {
          timeZone1 = - m_timeZone;
      }

      int timeZone2;
      if (xsDate.m_timeZone > 0) {
          d2--;
          timeZone2 = MINUTES_PER_DAY - xsDate.m_timeZone;
          if (d2 == 0) {
              M2--;
              if (M2 == 0) {
                  y2--;
                  M2 = 12;
              }
              d2 =  DateHelper.daysInMonth(y2, M2);
          }
      } else {
          timeZone2 = - xsDate.m_timeZone;
      }

        // The adjusted dates are compared by year, month and day, and the adjusted zone values
        // break ties.
        if (y1 > y2) {
            return 1;
        } else if (y1 < y2){
            return -1;
        }

        if (M1 > M2) {
            return 1;
        } else if (M1 < M2){
            return -1;
        }

        if (d1 > d2) {
            return 1;
        } else if (d1 < d2){
            return -1;
        }

        if (timeZone1 > timeZone2) {
            return 1;
        } else if (timeZone1 < timeZone2){
            return -1;
        }

        return 0;
    }

    private static int compareMixedTimeZones(XSDate withTimeZone, XSDate withoutTimeZone) throws TLException {
        assert (withTimeZone != null) : "XSDate::compareMixedTimeZones(): withTimeZone is null.";
        assert (withoutTimeZone != null) : "XSDate::compareMixedTimeZones(): withoutTimeZone is null.";
        assert (withTimeZone.m_offsets[TZ_OFFSET] != -1) : "XSDate::compareMixedTimeZones(): withTimeZone does not contain a timeZone.";
        assert (withoutTimeZone.m_offsets[TZ_OFFSET] == -1) : "XSDate::compareMixedTimeZones(): withoutTimeZone contains a timezone.";
        assert !withTimeZone.m_isDirty : "XSDate::compareMixedTimeZones(): withTimeZone is not parsed.";
        assert !withTimeZone.m_isDirty : "XSDate::compareMixedTimeZones(): withoutTimeZone is not parsed.";

        int timeZone1; int d1 = withTimeZone.m_day; int M1 = withTimeZone.m_month; int y1 = withTimeZone.m_year;
        int d1Low; int M1Low; int y1Low; int timeZone1Low = MINUTES_PER_DAY - (14 * 60);  // (-14 hours)
        int d1High; int M1High; int y1High;  int timeZone1High =
            (14 * 60);    // (+14 hours)


      // The zoned date is adjusted the same way as in compareWithTimeZones.
      if (withTimeZone.m_timeZone > 0) {                   // timezone: +
          d1--;
          timeZone1 = MINUTES_PER_DAY - withTimeZone.m_timeZone;
          if (d1 == 0) {
              M1--;
              if (M1 == 0) {
                  y1--;
                  M1 = 12;
              }
              d1 =  DateHelper.daysInMonth(y1, M1);
          }
      } else {
          timeZone1 = - withTimeZone.m_timeZone;
      }

      // The unzoned date may lie anywhere from its previous day, with low zone value 600
      // (1440-840), up to its own day with high zone value 840, matching offsets of up to 14 hours
      // either way.
      d1Low = withoutTimeZone.m_day - 1; M1High = M1Low = withoutTimeZone.m_month;
      d1High = withoutTimeZone.m_day;
      y1High = y1Low = withoutTimeZone.m_year;
      if (d1Low == 0) {
          M1Low--;
          if (M1Low == 0) {
              y1Low--;
              M1Low = 12;
          }
          d1Low =  DateHelper.daysInMonth(y1Low, M1Low);
      }


      // A result is returned only when the zoned date falls clearly before the low bound or after
      // the high bound. Anything in between throws nonDeterministicComparison.
      if (y1 < y1Low) {
          return -1;
      } else if (y1 > y1High) {
          return 1;
      }

      if (y1 == y1Low) {
          if (M1 < M1Low) {
              return -1;
          } else if (M1 == M1Low) {
              if (d1 < d1Low) {
                  return -1;
              } else if (d1 == d1Low) {
                  if ((timeZone1 < timeZone1Low)) {
                      return -1;
                  }
              }
          }
      }
      if (y1 == y1High) {
          if (M1 > M1High) {
              return 1;
          } else if (M1 == M1High) {
              if (d1 > d1High) {
                  return 1;
              } else if (d1 == d1High) {
                  if ((timeZone1 > timeZone1High)) {
                      return 1;
                  }
              }
          }
      }
      throw ValidityConstraint.nonDeterministicComparison(withTimeZone.toString(), withoutTimeZone.toString());
    }

    protected void makeDirty() {
        // The zone and the milliseconds are reset, so getDate recomputes after the next parse.
        super.makeDirty();
        m_timeZone = 0;
        m_date = 0L;
    }
    /**
     * Generates a HashCode for the XSDate Object.
     * Requirements for hashCode values are
     *      - values must be the same throughout the operation of the program
     *      - if two objects are equal, then they must hash to the same value
     *      - if two objects are not equal, they do not have to hash to the same value, although it is beneficial.
     * The hash is derived from the milliseconds value of the date.
     */
    public int hashCode() {
        long date = getDate();            //-- careful, this parses the source if it is currently dirty
        // Folds the 64-bit milliseconds into 32 bits by XOR of the two halves; 0x0000000100000002
        // gives 1^2 = 3.
        return ((int)( date ))^((int)(date >> 32));
    }
    /**
     * Returns the GregorianCalendar for the instance of a XSDate object.
     * @return a calendar representing the xsdate object
     */
    public GregorianCalendar getCalendar() {
        this.ensureComparable();
        int tz = -1;
        if (this.m_offsets[TZ_OFFSET] != -1) {
            // Passes the zone in milliseconds when the text has one, and -1 otherwise.
            tz = this.m_timeZone * 60000;
        }
        GregorianCalendar result = XSGDay.getMidnight(tz);
        // The calendar's month counts from 0.
        result.set(this.m_year, this.m_month-1, this.m_day);
        if (this.m_year < 0) {
            // Negative years are expressed as the BC era with a positive year number.
            result.set(Calendar.ERA, GregorianCalendar.BC);
            result.set(Calendar.YEAR, -this.m_year);
        }
        return result;
    }

    protected void ensureOffsets(){
        // Allocated on first use. Callers run this before writing any slot.
        if (m_offsets == null) {
            m_offsets = new int[OFFSETS_LENGTH];
        }
    }
}
