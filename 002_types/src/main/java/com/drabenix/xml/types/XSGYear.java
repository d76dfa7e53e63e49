/*
 * Holds an XML Schema gYear value as a span of characters, with the year and timezone kept as
 * separate spans recorded in m_offsets. parse and validate locate those spans, and
 * ensureComparable then turns them into a cached signed year and a timezone in minutes. compare,
 * safeCompare, toNativeBytes and getCalendar all read that cache. castFrom builds a value from
 * other typed values by attaching text, copying spans from a date or dateTime, or rebasing another
 * gYear's spans. attach(Calendar) writes the text directly and fills both spans.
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

public class XSGYear extends XSAnyAtomicType {
    static final int YEAR_OFFSET = 0;
    static final int YEAR_LENGTH = 1;
    static final int TZ_OFFSET = 2;
    static final int TZ_LENGTH = 3;
    
    // size of array to allocate for m_offsets
    static final int OFFSETS_LENGTH = 4;
        
    /**
     * Four entries: year start, year length including any sign, timezone start or -1 when there is
     * no timezone, and timezone length.
     */
    protected int[] m_offsets;

    /**
     * m_year and m_timeZone are caches that hold only while m_comparable is true; parse and
     * validate clear that flag.
     */
    private int m_year;
    private int m_timeZone; // in minutes
    private boolean m_comparable;
    
    public XSGYear() {
    }

    public XSGYear(char[] source, int offset, int length) {
        super(source, offset, length);
    }

    public XSGYear(CharArrayReference car) {
        super(car);
    }

    protected XSGYear(XSGYear source, boolean attach) {
        super(source, attach);
    }

    /**
     * Bytes are the canonical year integer followed by the timezone minutes as a short. The catch
     * is there only because OutputStream.write(byte[]) declares IOException.
     */
    public byte[] toNativeBytes() {
        try {
            ensureComparable();
            NativeInteger year = new NativeInteger(m_year);
            NativeShort timeZone = new NativeShort((short) m_timeZone);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(year.getCanonicalForm());
            bos.write(timeZone.getCanonicalForm());
            bos.flush();
            
            return bos.toByteArray();
        }
        catch (IOException ioe) {
            assert false : "XSGYear::toNativeBytes- Internal Error - Overflowed.";
            return null;
        }
    }
    
    protected void makeDirty() {
        // Resets the cached timezone minutes together with the base dirty state.
        super.makeDirty();
        m_timeZone = 0;
    }

    /**
     * Orders by year first, then by timezone minutes in reverse. For example, +05:00 (300) against
     * Z (0) gives -1, so the larger offset sorts first. Unlike compare, it never throws when only
     * one side has a timezone.
     */
    public final int safeCompare(XSGYear source) {
        ensureComparable();
        source.ensureComparable();
        int otherYear = source.m_year;
        if (m_year < otherYear) {
            return -1;
        }
        else if (m_year > otherYear) {
            return 1;
        }

        int otherTimezone = source.m_timeZone;
        return (m_timeZone < otherTimezone) ? 1 : ((m_timeZone > otherTimezone) ? -1 : 0);
    }
    
    public final boolean hasExplicitTimeZone() {
		if (m_isDirty) {
			parse();
		}
        // A value counts as having a timezone if a timezone span was found or the cached minutes
        // are non-zero.
        return m_offsets[TZ_OFFSET] != -1 || m_timeZone != 0;
    }

    public TypedValue copyValue(boolean unmanaged) {
        return new XSGYear(this, unmanaged);
    }
   
    public int compare(TypedValue source) throws TLException {
        assert source != null : "XSGYear::compare(): typedValue is null.";
        assert source instanceof XSGYear : "XSGYear::compare(): typedValue is not a gYear.";

        final XSGYear otherGYear = (XSGYear) source;
        ensureComparable();
        otherGYear.ensureComparable();

        int otherYear = otherGYear.m_year;
        // Years are compared before timezone presence is checked, so different years still order
        // even when only one side has a timezone.
        if (m_year < otherYear) 
            return -1;
        else if (m_year > otherYear)
            return 1;

        boolean lfTimezoneSet = hasExplicitTimeZone();
        boolean rtTimezoneSet = otherGYear.hasExplicitTimeZone();
        // With equal years, if exactly one side has a timezone, the order is undefined, so a
        // validity error is thrown instead of a result.
        if (lfTimezoneSet != rtTimezoneSet) {
            throw ValidityConstraint.nonDeterministicComparison(toString(), source.toString());
        }

        int otherTimezone = otherGYear.m_timeZone;
        // Same reverse ordering on minutes as safeCompare.
        return (m_timeZone < otherTimezone) ? 1 : ((m_timeZone > otherTimezone) ? -1 : 0);
    } 

    public final int getYear() {
        if (m_isDirty) {
            parse();
        }
        return SimpleIntParser.parseInt(m_source,
                                        m_offsets[YEAR_OFFSET],
                                        m_offsets[YEAR_LENGTH]);
    }

    public final void getYear(XSInteger result) {
        if (m_isDirty) {
            parse();
        }
        result.attach(m_source, 
                      m_offsets[YEAR_OFFSET], 
                      m_offsets[YEAR_LENGTH]);
    }
    
    /**
     * Gives an empty duration for an empty value or one with no timezone; otherwise the duration
     * is attached at the timezone position.
     */
    public final void getTimezone(XSDayTimeDuration result) {
    	if (isEmpty()) {
    		result.makeEmpty();
    	}
    	else if (hasExplicitTimeZone()) {
    		DateHelper.attachTimezone(result, m_source, m_offsets[TZ_OFFSET]);
    	}
    	else {
    		result.makeEmpty();
    	}
    }
    
    /**
     * Re-derives the spans from text assumed valid. Given "-0044Z", the year span is "-0044" with
     * length 5, and the timezone starts at 'Z' with length 1.
     */
    protected void parse() {
        ensureOffsets();
        int index = leftTrim();
        int stop = rightTrim() + 1;
        m_offsets[YEAR_OFFSET] = index;

        // Only '-' is skipped here, and it stays inside the year span so that ensureComparable can
        // see the sign.
        if (m_source[index] == '-') {
             ++index;
        }
        
        while (index < stop && 
               CharacterClasses.isDigit(m_source[index])) {
            ++index;
        }
        m_offsets[YEAR_LENGTH] = index - m_offsets[YEAR_OFFSET];
        
        // Whatever follows the digits is taken as the timezone without being checked.
        if (index < stop) {
            m_offsets[TZ_OFFSET] = index;
            m_offsets[TZ_LENGTH] = stop - index;
        }
        else {
            m_offsets[TZ_OFFSET] = -1;
            m_offsets[TZ_LENGTH] = 0;
            m_timeZone = 0;
        } 

        m_isDirty = false;
        // Forces ensureComparable to recompute the year and minutes from the new spans.
        m_comparable = false;
    } 
    
    public boolean validate() {
        m_isDirty = false;
        m_comparable = false;
        ensureOffsets();
        
        boolean valid;
        int index = leftTrim();
        // A value with nothing but whitespace is invalid.
        if (index == -1) {    
            return false;
        }
        int stop = rightTrim() + 1;
        m_offsets[YEAR_OFFSET] = index;

        boolean negative;
        // A '+' or '-' is skipped and flagged to DateHelper.validateYear, but it stays inside the
        // year span.
        if (m_source[index] == '+' || m_source[index] == '-') {
            ++index;
            negative = true;
        }
        else {
            negative = false;
        }    
        
        while (index < stop && 
               CharacterClasses.isDigit(m_source[index])) {
            ++index;
        }
        m_offsets[YEAR_LENGTH] = index - m_offsets[YEAR_OFFSET];

        valid = DateHelper.validateYear(m_source, 
                                        m_offsets[YEAR_OFFSET], 
                                        m_offsets[YEAR_LENGTH],
                                        negative);
        if (!valid) {
            return false;
        }
        
        if (index < stop) {
            // DateHelper.validateTimeZone writes the timezone start and length into m_offsets at
            // TZ_OFFSET, and index then advances past that span.
            valid = DateHelper.validateTimeZone(m_source, 
            		                            index, 
            		                            stop - index,
            		                            m_offsets,
            		                            TZ_OFFSET); 
            if (!valid) {
                return false;
            }
            index += m_offsets[TZ_LENGTH];
        }
        else {
            m_offsets[TZ_OFFSET] = -1;
            m_offsets[TZ_LENGTH] = 0;
        }
        
        // Any characters left between the timezone and the trimmed end make the value invalid.
        return index == stop;    
    }     
    
    private void castWithoutTimezone(char[] source, int yearOffset, int yearLength) {
        // With no timezone, the year span already forms the whole value, so the source array is
        // shared rather than copied.
        attach(source, yearOffset, yearLength);
        m_offsets[YEAR_OFFSET] = yearOffset;
        m_offsets[YEAR_LENGTH] = yearLength;
        m_offsets[TZ_OFFSET] = -1;
        m_offsets[TZ_LENGTH] = 0;
        m_isDirty = false;
        m_comparable = false;
    }

    private void castWithTimezone(char[] source, int yearOffset, int yearLength, int timezoneOffset, int timezoneLength) {
        // In a date or dateTime, the year and timezone are not next to each other, so both are
        // copied into a fresh buffer one after the other. For example, a year of length 4 and a
        // timezone of length 6 give a buffer of 10 characters.
        allocate(yearLength + Math.max(0, timezoneLength));
        System.arraycopy(source, yearOffset, m_source, m_offset, yearLength);
        m_offsets[YEAR_OFFSET] = m_offset;
        m_offsets[YEAR_LENGTH] = yearLength;
        System.arraycopy(source, timezoneOffset, m_source, m_offset + yearLength, timezoneLength);
        m_offsets[TZ_OFFSET] = m_offset + yearLength;
        m_offsets[TZ_LENGTH] = timezoneLength;
        m_isDirty = false;
        m_comparable = false;
    }

    protected void initialize() {
        m_typeId = 26;
    }
    
    protected void castAttach(AbstractTypedValue source, boolean unmanaged) {
        super.castAttach(source, unmanaged);
        // Offsets are copied only when the attach left the value parsed and non-empty. Positions
        // are shifted by the distance between this buffer's start and the source's start, so they
        // point into the same characters.
        if (!m_isDirty && !isEmpty()) {
            XSGYear gYear = (XSGYear) source;
            ensureOffsets();
            int sourceOffset = m_offset;
            int targetOffset = gYear.m_offset;
            int delta = sourceOffset - targetOffset;

            m_offsets[YEAR_OFFSET] = gYear.m_offsets[YEAR_OFFSET] + delta;
            m_offsets[YEAR_LENGTH] = gYear.m_offsets[YEAR_LENGTH];
            // The timezone position passes through check along with the same delta, because it may
            // be -1.
            m_offsets[TZ_OFFSET] = check(gYear.m_offsets[TZ_OFFSET], delta);
            m_offsets[TZ_LENGTH] = gYear.m_offsets[TZ_LENGTH];
            m_comparable = gYear.m_comparable;
            m_year = gYear.m_year;
            m_timeZone = gYear.m_timeZone;
        }
    }
    
    public void castFrom(TypedValue source) throws TLException {
        int sourceId = source.getTypeId();
        ensureOffsets();

        switch (sourceId) {
        case 26 : {
        	XSGYear gYear = (XSGYear) source;
            // The source is parsed first so that castAttach finds clean offsets it can copy.
            if (gYear.m_isDirty) {
                gYear.parse();
            }
            castAttach(gYear, false);
            break;
        }
        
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
            // just attach
            attach(source.getArray(), source.getOffset(), source.getLength());            
            break;
                
        case 14 : {
            XSDate date = (XSDate) source;
            if (date.m_isDirty) {
                date.parse();
            }
            // For a date, entries 0 and 1 give the year span and entries 6 and 7 give the timezone
            // span, with -1 at entry 6 selecting the path without a timezone.
            if (date.m_offsets[6] == -1) {
                castWithoutTimezone(date.m_source, date.m_offsets[0], date.m_offsets[1]); 
            }
            else {
                castWithTimezone(date.m_source, date.m_offsets[0], date.m_offsets[1], date.m_offsets[6], date.m_offsets[7]);
            }
            break;
        }
        
        case 15 : {
            XSDateTime dateTime = (XSDateTime) source;
            if (dateTime.m_isDirty) {
                dateTime.parse();
            }            
            // For a dateTime, entries 14 and 15 play the timezone role, and -1 at entry 14 means
            // there is none.
            if (dateTime.m_offsets[14] == -1) {
                castWithoutTimezone(dateTime.m_source, dateTime.m_offsets[0], dateTime.m_offsets[1]); 
            }
            else {
                castWithTimezone(dateTime.m_source, dateTime.m_offsets[0], dateTime.m_offsets[1], dateTime.m_offsets[14], dateTime.m_offsets[15]);
            }
            break;
        }
        
        default : {
            illegalCast(source);
        }
        }
        
        if (!isEmpty()) {
            // Only values that are still dirty, meaning plain text attaches, need full validation.
            // Span-based casts left the value parsed already.
            if (m_isDirty && !validate()) {
                invalidCast(source);
            }
            validateExtended();
        }
    }
    
    public final int hashCode() {
        // The hash comes from the year text alone, so values that differ only in timezone share a
        // hash.
        return getYear();
    }

    public final void attach(Calendar cal) {

        if (cal != null) {
			m_year = cal.get(Calendar.YEAR);
            // At least 4 year digits are written, padded with leading zeros.
            int yearLength = Math.max(4, Arithmetic.countDigits(m_year));
            // ZONE_OFFSET plus DST_OFFSET is the offset in milliseconds, daylight saving included. For
            // example, 19800000 ms gives 330 minutes, written as "+05:30" (330/60 = 5, 330%60 =
            // 30).
            m_timeZone = ((cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / 60000);

            // The buffer holds the year plus either 'Z' or "+hh:mm". For example, year 2024 at UTC
            // writes "2024Z" into 5 characters.
            allocate(yearLength + ((m_timeZone == 0) ? 1 : 6), false);
            ensureOffsets();
            char[] array = getArray();
            int offset = getOffset();
            m_offsets[YEAR_OFFSET] = offset;
            m_offsets[YEAR_LENGTH] = yearLength;

            // convert year...
            m_offsets[YEAR_OFFSET] = offset;
            if (m_year < 0) {
                array[offset++] = '-';
            }

            int year = m_year;
            // Digits are filled from the right down to the start, so short years are padded with
            // zeros as year reaches 0. Year 7 becomes "0007".
            for (int index = m_offsets[YEAR_OFFSET] + m_offsets[YEAR_LENGTH] - 1;
                 index >= offset; --index) {
                array[index] = (char) ('0' + (year % 10));
                year /= 10;
            }

            // convert timezone
            offset = m_offsets[YEAR_OFFSET] + m_offsets[YEAR_LENGTH] - 1;
            if (m_timeZone == 0) {
                array[++offset] = 'Z';
            }
            else {
                boolean isNeg = m_timeZone < 0;
                int tmpTimezone = isNeg ? -m_timeZone : m_timeZone;
                array[++offset] = isNeg ? '-' : '+';

                int hour = tmpTimezone / 60;
                int minute = tmpTimezone % 60;
                m_source[++offset] = (char) ('0' + (hour / 10));
                m_source[++offset] = (char) ('0' + (hour % 10));
                m_source[++offset] = ':';
                m_source[++offset] = (char) ('0' + (minute / 10));
                m_source[++offset] = (char) ('0' + (minute % 10));
            }           
        }
        else {
            makeEmpty();
        }
        
    }
    
    public final GregorianCalendar getCalendar() {
        ensureComparable();
        
        int customTimezone;
        // The zone in milliseconds, or -1 when there is no timezone, is passed to
        // XSGDay.getMidnight.
        if (m_offsets[TZ_OFFSET] != -1) {
            customTimezone = m_timeZone * 60000;
        }
        else {
            customTimezone = -1;
        }

        GregorianCalendar cal = XSGDay.getMidnight(customTimezone);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        // Negative years map to the BC era with a positive year number, so -44 becomes ERA BC,
        // YEAR 44.
        if (m_year < 0) {
            cal.set(Calendar.ERA, GregorianCalendar.BC);
            cal.set(Calendar.YEAR, -m_year);
        }
        else {
            cal.set(Calendar.YEAR, m_year);
        }
        // The calendar is pinned to 1 January of the year.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        if (m_offsets[TZ_OFFSET] != -1) {
            cal.set(Calendar.ZONE_OFFSET, m_timeZone * 60000);
        }

        return cal;
    }

    private void ensureComparable() {
        if (m_isDirty) {
            parse();
        }
        
        if (!m_comparable) {
            int offset = m_offsets[YEAR_OFFSET];
            // A leading '-' is stripped before parsing and the result is negated. A span of
            // "-0044" parses "0044" and gives -44.
            if (m_source[offset] == '-') {
                m_year = -SimpleIntParser.parseInt(m_source, offset + 1, m_offsets[YEAR_LENGTH] - 1);
            }
            else {
                m_year = SimpleIntParser.parseInt(m_source, offset, m_offsets[YEAR_LENGTH]);
            }    
            
            // Timezone minutes are read from the timezone position, which is -1 when there is no
            // timezone.
            m_timeZone = DateHelper.getTimezoneOffset(m_source,
                                                       m_offsets[TZ_OFFSET]);
            m_comparable = true;
        }
    } 
    
    /**
     * The array is created lazily, so every path that writes offsets calls this first.
     */
    protected void ensureOffsets() {
        if (m_offsets == null)
            m_offsets = new int[OFFSETS_LENGTH];   
    }  
}
