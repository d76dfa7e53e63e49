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
import java.util.TimeZone;

/**
 * The <code>XSGDay</code> class represents an XML Schema gDay, which is a
 * day within a month. A gDay is encoded as a string: "---DD" where "---" is
 * three literal hyphen-minus characters (0x2D), and DD represents the zero-padded
 * decimal day. A gDay may be decorated with a time zone offset.
 */

/*
 * public
 */
public class XSGDay extends XSAnyAtomicType {

	/**
	 * Default constructor.
	 */
	public XSGDay() {
	}

	/**
	 * Constructor.
	 *
	 * @param source The lexical representation character array.
	 * @param offset The offset into the character array at which the
	 * lexical representation begins.
	 * @param length The length of the lexical representation within the array.
	 */
	public XSGDay(char[] source, int offset, int length) {
		super(source, offset, length);
	}

	/**
	 * Constructor.
	 *
	 * @param charArrayReference The reference to a character array containing the 
	 * lexical representation.
	 */
	public XSGDay(CharArrayReference charArrayReference) {
		super(charArrayReference);
	}

	/**
	 * Copy constructor.
	 *
	 * @param source The source value.
	 */
	protected XSGDay(XSGDay source) {
		super(source);
	}

	/**
	 * Convenience constructor.
	 *
	 * @param lexical The string encoding of the value.
	 */
	public XSGDay(String lexical) {
		attach(lexical.toCharArray(), 0, lexical.length());
	}

	/**
	 * Marks the value as dirty and clears the cached time zone.
	 */
	protected void makeDirty() {
		super.makeDirty();
		// hasExplicitTimeZone reads m_timeZone, so a stale value would report a zone the new text
		// may not have.
		m_timeZone = 0;
	}

	/**
	 * Compares two gDay objects. Returns -1, 0, or 1 if this object is
	 * less than, equal to, or greater than otherDay, respectively.
	 * The semantics of this method are the same as in compare(), except
	 * that uncomparable values return incorrect values (either -1, 0, or 1).
	 *
	 * @param otherDay The gDay to compare this object against.
	 * @return -1, 0, or 1
	 */
	public final int safeCompare(XSGDay otherDay) {

		// Make sure the day and time zone of both values are computed.
		ensureComparable();
		otherDay.ensureComparable();
		int day1 = m_day;
		int day2 = otherDay.m_day;
		
		// With different zones, the values are compared as instants within a day-wide window; 1440
		// is one day in minutes.
		if (m_timeZone != otherDay.m_timeZone) {
			int result = day1 - day2;
			if (result > 1) {
				return 1;
			}
			if (result < -1) {
				return -1;
			}
			int timezone1 = m_timeZone;
			int timezone2 = otherDay.m_timeZone;

			// Adjacent days flip order only when the zones are a full day apart. For example,
			// ---16+14:00 against ---15-10:00 gives 840 - (-600) = 1440, so this value sorts
			// first.
			if (result == 1) {
				if (timezone1 - timezone2 >= 1440) {
					return -1;
				}
				else {
					return 1;
				}
			}
			else if (result == -1) {
				if (timezone2 - timezone1 >= 1440) {
					return 1;
				}
				else {
					return -1;
				}
			}
			// On the same day, a larger offset is an earlier instant, so the value with the
			// smaller offset sorts after.
			if (timezone1 < timezone2) {
				return 1;
			}
			else if (timezone1 > timezone2) {
				return -1;
			}
			return 0;
		}

		// Same time zone.
		if (day1 < day2) {
			return -1;
		}
		else if (day1 > day2) {
			return 1;
		}
		return 0;
	}

	/**
	 * @return Returns the native byte layout, or null on an internal error.
	 */
	public byte[] toNativeBytes() {
		try {
			ensureComparable();
			// The layout is the day followed by the zone in minutes, each as a NativeShort.
			NativeShort day = new NativeShort((short) m_day);
			NativeShort tz = new NativeShort((short) m_timeZone);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			os.write(day.getCanonicalForm());
			os.write(tz.getCanonicalForm());
			os.flush();
			return os.toByteArray();
		}
		catch(IOException e) {
			assert false : "XSGDay::toNativeBytes- Internal Error - Overflowed.";
		}
		return null;
	}

	/**
	 * @return Returns true if the gDay value has an explicit time zone
	 * specified.
	 */
	public final boolean hasExplicitTimeZone() {
		if (m_isDirty) {
			parse();
		}
		// A non-zero cached zone also counts as explicit, so makeDirty must reset m_timeZone for
		// this test to stay correct.
		return (m_offsets[TZ_OFFSET] != -1) || (m_timeZone != 0);
	}
	
	/**
	 * Returns a copy of this value made with the copy constructor.
	 * The deep flag is not used.
	 */
	public TypedValue copyValue(boolean deep) {
		return new XSGDay(this);
	}

	/**
	 * XSGDay comparison. Throws ValidityConstraint.nonDeterministicComparison
	 * if timezone comparison is uncomparable.
	 * 
	 * @throws TLException for a nonDeterministicComparison.
	 */
	public int compare(TypedValue typedValue) throws TLException {
		assert (typedValue != null) : "XSGDay::compare(): typedValue is null.";
		assert (typedValue instanceof XSGDay) : "XSGDay::compare(): typedValue not gDay.";
		XSGDay otherDay = (XSGDay) typedValue;

		// Make sure the day and time zone of both values are computed.
		ensureComparable();
		otherDay.ensureComparable();
		boolean doesHaveTimeZone = hasExplicitTimeZone();
		boolean otherDoesHaveTimeZone = otherDay.hasExplicitTimeZone();
		int day1 = m_day;
		int day2 = otherDay.m_day;
		
		// Only when both values carry a zone can every case resolve; otherwise unresolvable cases
		// throw instead of guessing.
		if (doesHaveTimeZone && otherDoesHaveTimeZone) {

			int result = day1 - day2;
			if (result > 1) {
				return 1;
			}
			if (result < -1) {
				return -1;
			}
			int timezone1 = m_timeZone;
			int timezone2 = otherDay.m_timeZone;

			if (result == 1) {
				if (timezone1 - timezone2 >= 1440) {
					return -1;
				}
				else {
					return 1;
				}
			}
			else if (result == -1) {
				if (timezone2 - timezone1 >= 1440) {
					return 1;
				}
				else {
					return -1;
				}
			}
			if (timezone1 < timezone2) {
				return 1;
			}
			else if (timezone1 > timezone2) {
				return -1;
			}
			return 0;
		}
		else if (doesHaveTimeZone) {
			int result = day1 - day2;

			if (result > 1) {
				return 1;
			}
			if (result < -1) {
				return -1;
			}
			// With only this value zoned and adjacent days, a result is given only when m_timeZone
			// is below 600 minutes (for result 1) or above -600 (for result -1).
			if (result == 1) {
				if (m_timeZone >= 600) {
					
					throw ValidityConstraint.nonDeterministicComparison(
						this.toString(), typedValue.toString());
				}
				else {
					return 1;
				}
			}
			else if (result == -1) {
				if (m_timeZone <= -600) {
					throw ValidityConstraint.nonDeterministicComparison(
						this.toString(), typedValue.toString());
				}
				else {
					return -1;
				}
			}
			// The same day with exactly one zoned side never has a fixed order.
			throw ValidityConstraint.nonDeterministicComparison(
				this.toString(), typedValue.toString());
		}
		else if (otherDoesHaveTimeZone) {
			int result = day1 - day2;

			if (result > 1) {
				return 1;
			}
			if (result < -1) {
				return -1;
			}
			if (result == 1) {
				if (otherDay.m_timeZone <= -600) {
					throw ValidityConstraint.nonDeterministicComparison(
						this.toString(), typedValue.toString());
				}
				else {
					return 1;
				}
			}
			else if (result == -1) {
				if (otherDay.m_timeZone >= 600) {
					throw ValidityConstraint.nonDeterministicComparison(
						this.toString(), typedValue.toString());
				}
				else {
					return -1;
				}
			}
			throw ValidityConstraint.nonDeterministicComparison(
				this.toString(), typedValue.toString());
		}
		if (day1 < day2) {
			return -1;
		}
		else if (day1 > day2) {
			return 1;
		}
		return 0;
	}

	/**
	 * Attaches the higher-level XSGDay from an existing Calendar.
	 * A null calendar makes this value empty.
	 *
	 * @param calendar The Calendar.
	 */
	public final void attach(Calendar calendar) {
		if (calendar == null) {
			makeEmpty();
		}
		else {
			// The offset, daylight saving included, is in milliseconds; dividing by 60000 gives
			// minutes. For example, 3600000 becomes 60, written as "+01:00".
			int timeZone = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
			// "---DD" followed by either "Z" or "+HH:MM".
			allocate(MINIMUM_LENGTH + ((timeZone == 0)? 1 : 6));
			
			m_day = calendar.get(GregorianCalendar.DAY_OF_MONTH);
			m_timeZone = timeZone;

			// The text is written directly below, so no later parse is needed.
			m_isDirty = false;
		
			ensureOffsets();

			char[] source = getArray();
			int offset = getOffset();
		
			source[offset++] = '-';
			source[offset++] = '-';
			source[offset++] = '-';
			// The day is written as two digits; 7 becomes "07".
			source[offset] = (char)((m_day / 10) + '0');
			m_offsets[DAY_OFFSET] = offset++;
			m_offsets[DAY_LENGTH] = 2;
			source[offset] = (char)((m_day % 10) + '0');
			// The zone starts right after the second day digit.
			m_offsets[TZ_OFFSET] = ++offset;

			if (m_timeZone == 0)
			{
				source[offset] = 'Z';
				m_offsets[TZ_LENGTH] = 1;
			}
			else {
				// Six chars: the sign plus "HH:MM".
				m_offsets[TZ_LENGTH] = 5 + 1;
				boolean isNegative = m_timeZone < 0;
				int timeZoneTemp = isNegative ? -m_timeZone : m_timeZone;
				source[offset] = isNegative ? '-' : '+';

				int tzHours   = timeZoneTemp / 60;
				int tzMinutes = timeZoneTemp % 60;

				m_source[++offset] = (char)((tzHours / 10) + '0');
				m_source[++offset] = (char)((tzHours % 10) + '0');
				m_source[++offset] = ':';
				m_source[++offset] = (char)((tzMinutes / 10) + '0');
				m_source[++offset] = (char)((tzMinutes % 10) + '0');
			}
		}
	}

	/**
	 * @return Returns the gDay as an int.
	 */
	public final int getDay() {
		if (m_isDirty) {
			parse();
		}
		return SimpleIntParser.parseInt(
			m_source, m_offsets[DAY_OFFSET], m_offsets[DAY_LENGTH]);
	}

	/**
	 * Returns the day of the gDay as an XSInteger.
	 *
	 * @param result An XSInteger object to hold the result.
	 */
	public final void getDay(XSInteger result) {
		if (m_isDirty) {
			parse();
		}
		result.attach(
			m_source, m_offsets[DAY_OFFSET], m_offsets[DAY_LENGTH]);
	}

	/**
	 * Returns the timezone of the gDay as an XSDayTimeDuration.
	 * The result is made empty if there is no explicit time zone.
	 *
	 * @param result An XSDayTimeDuration object to hold the result.
	 */
	public final void getTimezone(XSDayTimeDuration result) {
		if (isEmpty()) {
			result.makeEmpty();
		}
		else if (hasExplicitTimeZone()) {
			DateHelper.attachTimezone(
				result, m_source, m_offsets[TZ_OFFSET]);
		}
		else {
			result.makeEmpty();
		}
	}

	/**
	 * Computes the day and time zone offsets of this value,
	 * assuming the value is valid.
	 */
	protected void parse() {
		ensureOffsets();
		// parse assumes a value already validated: "---" then two day digits, and anything after
		// those five chars is the zone. For "---07Z", the day is at 3 and the zone at 5 with
		// length 1.
		int start = leftTrim();
		int end = rightTrim() + 1;
		m_offsets[DAY_OFFSET] = (start + 3);
		m_offsets[DAY_LENGTH] = 2;
		
		start += 5;
		if (start < end) {
			m_offsets[TZ_OFFSET] = start;
			m_offsets[TZ_LENGTH] = end - start;
		}
		else {
			m_offsets[TZ_OFFSET] = -1;
			m_offsets[TZ_LENGTH] = 0;
			// Without zone text, the cached zone must be 0 so hasExplicitTimeZone reports false.
			m_timeZone = 0;
		}
		m_isDirty = false;
		// Offsets may have moved, so the cached day and zone are recomputed on next use.
		m_comparable = false;
	}

	/**
	 * Validates this value.
	 *
	 * @return Returns false if the value is invalid.
	 */
	public boolean validate() {
		m_isDirty = false;
		m_comparable = false;
		ensureOffsets();

		int start = leftTrim();
		if (start == -1) {
			return false;
		}
		int end = rightTrim() + 1;
		// Fewer than five chars cannot hold "---DD".
		if ((end - start) < 5) {
			return false;
		}
		if ((m_source[start++] == '-')
		 && (m_source[start++] == '-')
		 && (m_source[start++] == '-'))
		{
			m_offsets[DAY_OFFSET] = start;
			while (start < end) {
				if (!CharacterClasses.isDigit(m_source[start])) {
					break;
				}
				++start;
			}
			// Exactly two day digits are required; "---7" and "---007" both fail here.
			if ((start - m_offsets[DAY_OFFSET]) != 2) {
				return false;
			}
			m_offsets[DAY_LENGTH] = 2;

			// The -1 arguments give no month or year, so the day is checked on its own.
			if (!DateHelper.validateDay(
				m_source, m_offsets[DAY_OFFSET], 2, -1, -1, 0))
			{
				return false;
			}
		
			if (start < end) {
				if (DateHelper.validateTimeZone(
					m_source, start, end - start, m_offsets, TZ_OFFSET))
				{
					// If the zone text is rejected, start does not advance and the final check
					// fails.
					start += m_offsets[TZ_LENGTH];
				}
			}
			else {
				m_offsets[TZ_OFFSET] = -1;
				m_offsets[TZ_LENGTH] = 0;
			}
			// Any trailing chars not consumed by the day or zone make the value invalid.
			return start == end;
		}
		return false;
	}

	/**
	 * Constructs a new value by casting a timezone-bearing XSDateTime
	 * or XSDate.
	 *
	 * @param source The source of the character array.
	 * @param dayOffset Offset into the character array.
	 * @param dayLength Length (number of chars) to copy from the array.
	 * @param timeZoneOffset Offset into the character array.
	 * @param timeZoneLength Length (number of chars) to copy from the array.
	 */
	private void castWithTimezone(
		char[] source,
		int dayOffset, int dayLength,
		int timeZoneOffset, int timeZoneLength)
	{
		// A negative zone length is clamped so a missing zone adds no space.
		allocate(3 + dayLength + Math.max(0, timeZoneLength));
		m_source[m_offset] = '-';
		m_source[1 + m_offset] = '-';
		m_source[2 + m_offset] = '-';
		int gOffset = 3 + m_offset;
		System.arraycopy(source, dayOffset, m_source, gOffset, dayLength);
		m_offsets[DAY_OFFSET] = gOffset;
		m_offsets[DAY_LENGTH] = dayLength;
	
		// A zone offset of -1 means the source has no zone, and only "---DD" is built.
		if (timeZoneOffset == -1) {
			m_offsets[TZ_OFFSET] = -1;
			m_offsets[TZ_LENGTH] = 0;
		}
		else {
			gOffset += dayLength;
			System.arraycopy(
				source,
				timeZoneOffset,
				m_source,
				gOffset,
				timeZoneLength);
			m_offsets[TZ_OFFSET] = gOffset;
			m_offsets[TZ_LENGTH] = timeZoneLength;
		}
		m_isDirty = false;
		m_comparable = false;
	}
/*
 * protected
 */

	static final int DAY_OFFSET = 0;
	static final int DAY_LENGTH = 1;
	static final int TZ_OFFSET  = 2;
	static final int TZ_LENGTH  = 3;
	static final int OFFSETS_LENGTH = 4;
	private int[] m_offsets;

/*
 * private
 */

	private boolean m_comparable;
	private int     m_day;
	private int     m_timeZone; // clean

	private static final int MINIMUM_LENGTH = 3 + 2;

	static Class xsGDayClass;

	/**
	 * Sets the typeId.
	 */
	protected void initialize() {
		m_typeId = 23;
	}

	/**
	 * Attaches the type-specific fields from another value.
	 *
	 * @param source The source value to attach.
	 * @param references Passed on to the superclass.
	 */
	protected void castAttach(AbstractTypedValue source, boolean references) {

		super.castAttach(source, references);
		
		// Cached day and zone are taken over only for a parsed, non-empty value.
		if (!m_isDirty && !isEmpty()) {
			XSGDay sourceTyped = (XSGDay) source;

			m_comparable = sourceTyped.m_comparable;
			m_day = sourceTyped.m_day;
			m_timeZone = sourceTyped.m_timeZone;

			ensureOffsets();
			
			// Offsets are shifted by the difference between the two start positions so they index
			// this value's array.
			System.arraycopy(
				sourceTyped.m_offsets, 0,
				m_offsets, 0,
				OFFSETS_LENGTH);

			int delta = m_offset - sourceTyped.m_offset;
			m_offsets[DAY_OFFSET] = delta + sourceTyped.m_offsets[DAY_OFFSET];
			m_offsets[DAY_LENGTH] = sourceTyped.m_offsets[DAY_LENGTH];
			m_offsets[TZ_OFFSET] = check(sourceTyped.m_offsets[TZ_OFFSET], delta);
			m_offsets[TZ_LENGTH] = sourceTyped.m_offsets[TZ_LENGTH];
			m_comparable = sourceTyped.m_comparable;
			m_day = sourceTyped.m_day;
			m_timeZone = sourceTyped.m_timeZone;
		}
	}

	/**
	 * Internal use only.
	 *
	 * @exception TLException Thrown if the cast can't be done.
	 */
	public void castFrom(TypedValue source) throws TLException {
		
		ensureOffsets();		
		switch (source.getTypeId()) {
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

				// These source types supply only their lexical text, which is then validated below
				// as a gDay.
				attach(source.getArray(), source.getOffset(), source.getLength());
				break;
				
			case 15: {
				XSDateTime other = (XSDateTime) source;
				if (other.m_isDirty) {
					other.parse();
				}
				// The day digits and zone of the date-time are copied out, and the rest of its
				// text is dropped.
				castWithTimezone(
					other.m_source,
					other.m_offsets[4],
					other.m_offsets[5],
					other.m_offsets[14],
					other.m_offsets[15]);
				}
				break;
				
			case 14: {
				XSDate other = (XSDate) source;
				if (other.m_isDirty) {
					other.parse();
				}
				castWithTimezone(
					other.m_source,
					other.m_offsets[4],
					other.m_offsets[5],
					other.m_offsets[6],
					other.m_offsets[7]);
				}
				break;
				
			case 23: {
				XSGDay other = (XSGDay) source;
				if (other.m_isDirty) {
					other.parse();
				}
				castAttach(other, false);
				}
				break;
				
			default:
				illegalCast(source);
				break;
		}

		if (!isEmpty()) {
			// A value marked dirty here came in as raw text and must pass validate before it is
			// accepted.
			if (m_isDirty && !validate()) {
				invalidCast(source);
			}
			validateExtended();
		}
	}
	
	/**
	 * @return Returns the hash code of this object.
	 */
	public final int hashCode() {
		// The hash uses only the day, so values that differ only by zone share a hash code.
		return getDay();
	}

	/**
	 * @return Returns a GregorianCalendar for this day at midnight.
	 */
	public final GregorianCalendar getCalendar() {
		ensureComparable();
		// -1 means no zone; otherwise minutes are converted to milliseconds.
		int zoneOffset = -1;
		if (m_offsets[TZ_OFFSET] != -1) {
			zoneOffset = m_timeZone * 60000;
		}
		GregorianCalendar ret = getMidnight(zoneOffset);
		// Days above 28 could roll into the next month when set, so a month that has the day is
		// chosen first. For example, day 31 in April moves to May.
		if (m_day > 28) {
			// Move to a month that has this day.
			int monthToUse = ret.get(GregorianCalendar.MONTH) + 1;
			switch (m_day) {
				case 29:
					// Day 29 needs a move only in a February of a non-leap year.
					if (!DateHelper.isLeapViaPopeGregory(
						ret.get(GregorianCalendar.YEAR)))
					{
						if (monthToUse == 2) {
							monthToUse = 3;
						}
					}
					break;
				case 30:
					if (monthToUse == 2) {
						monthToUse = 3;
					}
					break;
				case 31:
					switch (monthToUse) {
						case 2:
						case 4:
						case 6:
						case 9:
						case 11:
							++monthToUse;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			ret.set(GregorianCalendar.MONTH, monthToUse - 1);
		}
		ret.set(GregorianCalendar.DATE, m_day);
		if (zoneOffset != -1) {
			ret.set(GregorianCalendar.ZONE_OFFSET, zoneOffset);
		}
		return ret;
	}

	protected void ensureOffsets() {
		if (m_offsets == null) {
			m_offsets = new int[OFFSETS_LENGTH];
		}
	}

	/**
	 * Returns today at midnight for the given zone offset in milliseconds
	 * (-1 for none), using the context's current timezone if there is a context.
	 */
	public static GregorianCalendar getMidnight(int timezone) {
		TimeZone tz = TimeZone.getDefault();
		if (timezone != -1) {
			tz.setRawOffset(timezone);
		}
		else {
			tz.setRawOffset(0);
		}
		GregorianCalendar ret = (GregorianCalendar) GregorianCalendar.getInstance(tz);
		ret.set(GregorianCalendar.HOUR_OF_DAY, 0);
		ret.set(GregorianCalendar.MINUTE, 0);
		ret.set(GregorianCalendar.SECOND, 0);
		ret.set(GregorianCalendar.MILLISECOND, 0);
		XSDayTimeDuration dur = new XSDayTimeDuration();
		TypeContext context = Context.getContext();
		if (context != null) {
			context.getCurrentTimezone(dur);
			try {
				ret.set(
					GregorianCalendar.ZONE_OFFSET,
					(int)(((long) dur.getMinutes()) * 60000));
			}
			catch (OverflowException overflow) {
				assert false : "XSGDay::getCalendar - Internal error timezone overflow.";
			}
		}
		return ret;
	}

	private void ensureComparable() {
		if (m_isDirty) {
			parse();
		}
		if (!m_comparable) {
			int offset = m_offsets[DAY_OFFSET];
			// The day is built from two ASCII digits; "07" gives 7. The result stays cached until
			// parse or validate clears m_comparable.
			m_day = (10 * (m_source[offset  ] - '0'))
			        +  (m_source[offset + 1] - '0');
					
			m_timeZone = DateHelper.getTimezoneOffset(
				m_source, m_offsets[TZ_OFFSET]);
				
			m_comparable = true;
		}
	}	

   /**
    * Looks up a class by name, reporting a missing class as NoClassDefFoundError.
    */
   static Class loadClass(String className) {
      try {
         try { return Class.forName(className); }
         catch (ClassNotFoundException cnfe) {
            // A missing class is reported as NoClassDefFoundError with the original exception as
            // its cause.
            throw new NoClassDefFoundError().initCause(cnfe);
         }
      }
      catch (Throwable thrown) {
         throw XSGDay.<RuntimeException>rethrow(thrown);
      }
   }

   /**
    * Throws the given throwable unchanged without declaring it.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Type erasure lets a checked throwable pass through here unchanged without a throws clause.
      throw (T) thrown;
   }

}
