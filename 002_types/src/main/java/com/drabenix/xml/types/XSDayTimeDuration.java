/*
 * Handles xs:dayTimeDuration on top of the general duration type, reading and rewriting its parsed
 * component offsets (m_offsets) and sign (m_negative). Arithmetic uses long first and falls back
 * to BigDecimal when an OverflowException is thrown. That fallback applies both to the eight-byte
 * native form and to canonicalization. inCanonicalForm carries overflowing seconds into minutes,
 * minutes into hours and hours into days. It rebuilds the text and, when the target is this
 * object, updates the offsets to match. validate adds, to the superclass check, a rule that year
 * and month parts are absent.
 */
package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;

import java.math.BigDecimal;

public class XSDayTimeDuration extends XSDuration
{
	public XSDayTimeDuration()
	{
	}

	public XSDayTimeDuration(char[] source,int offset,int length)
	{
		super(source,offset,length);
	}

	public XSDayTimeDuration(CharArrayReference array)
	{
		super(array);
	}

	public XSDayTimeDuration(String str)
	{
		super(str);
	}

	protected XSDayTimeDuration(XSDayTimeDuration nodeDuration,boolean ignoreReadOnly)
	{
		super(nodeDuration,ignoreReadOnly);
	}

	public byte[] toNativeBytes()
	{
		// Layout: bytes 0-3 hold whole days and bytes 4-7 the remaining milliseconds, each in
		// NativeInteger canonical form.
		byte[] canonical = new byte[8];
		int days = 0;
		int millis = 0;
		try
		{
			long totalSeconds = getTotalSeconds();
			// Example: 90061 seconds (P1DT1H1M1S) reaches 86400, giving days 1 and millis (90061 %
			// 86400) * 1000 = 3661000; shorter durations put everything in millis.
			if (totalSeconds >= SECONDS_PER_DAY || totalSeconds <= -SECONDS_PER_DAY)
			{
				days = (int) (totalSeconds / SECONDS_PER_DAY);
				millis = (int) (totalSeconds % SECONDS_PER_DAY) * 1000;
			}
			else
			{
				millis = (int) totalSeconds * 1000;
			}
		}
		catch (OverflowException e)
		{
			// On overflow, the decimal total is scaled to milliseconds and split into whole days,
			// truncated toward zero, plus the leftover milliseconds.
			BigDecimal totalSeconds = getTotalSecondsDecimal().multiply(Arithmetic._1000_);
			if (totalSeconds.compareTo(MILLISECONDS_PER_DAY_DECIMAL) > 0)
			{
				BigDecimal daysDecimal = totalSeconds.divide(MILLISECONDS_PER_DAY_DECIMAL,0,BigDecimal.ROUND_DOWN);
				days = daysDecimal.intValue();
				BigDecimal millisDecimal = totalSeconds.subtract(daysDecimal.multiply(MILLISECONDS_PER_DAY_DECIMAL));
				millis = millisDecimal.intValue();
			}
			else
			{
				millis = totalSeconds.intValue();
			}
		}

		NativeInteger bytes = new NativeInteger(millis);
		System.arraycopy(bytes.getCanonicalForm(),0,canonical,4,4);

		bytes.setValue(days);
		System.arraycopy(bytes.getCanonicalForm(),0,canonical,0,4);

		return canonical;
	}

	public void inCanonicalForm(TypedValue value)
	{
		assert value != null : "XSDayTimeDuration::inCanonicalForm(): value is null.";

		boolean notCanonical;
		// When the target is this object, the component offsets are rewritten to point into the
		// new text.
		boolean sameObject = value == this;

		try
		{
			long s = getSeconds();
			// Carrying starts at the first component that reaches its limit and continues through
			// every larger unit, since notCanonical stays true once set.
			notCanonical = s >= 60L;
			long m = getMinutes() + (notCanonical ? s / 60L : 0);
			notCanonical = notCanonical || (m >= 60L);
			long h = getHours() + (notCanonical ? m / 60L : 0);
			notCanonical = notCanonical || (h >= 24L);
			long d = getDays() + (notCanonical ? h / 24L : 0);
			// Example: PT90M has s 0 and m 90, so h becomes 1, m becomes 30, and the text becomes
			// PT1H30M.
			if (notCanonical)
			{
				s %= 60L;
				m %= 60L;
				h %= 24L;
				UnsyncStringBuffer canonicalForm = new UnsyncStringBuffer(m_length + 1);
				if (m_negative)
				{
					canonicalForm.append('-');
				}
				canonicalForm.append('P');

				// Each component is written only when nonzero. For this object, paired slots of
				// m_offsets get the start index and digit count, with -1 marking an absent
				// component: 4/5 days, 6/7 hours, 8/9 minutes, 10/11 seconds.
				if (d != 0L)
				{
					if (sameObject)
					{
						m_offsets[4] = canonicalForm.length();
					}
					canonicalForm.append(d);
					if (sameObject)
					{
						m_offsets[5] = canonicalForm.length() - m_offsets[4];
					}
					canonicalForm.append('D');
				}
				else if (sameObject)
				{
					m_offsets[4] = -1;
				}

				// The time designator appears only if some time component remains.
				if (h != 0L || m != 0L || s != 0L)
				{
					canonicalForm.append('T');
				}

				if (h != 0L)
				{
					if (sameObject)
					{
						m_offsets[6] = canonicalForm.length();
					}
					canonicalForm.append(h);
					if (sameObject)
					{
						m_offsets[7] = canonicalForm.length() - m_offsets[6];
					}
					canonicalForm.append('H');
				}
				else if (sameObject)
				{
					m_offsets[6] = -1;
				}

				if (m != 0L)
				{
					if (sameObject)
					{
						m_offsets[8] = canonicalForm.length();
					}
					canonicalForm.append(m);
					if (sameObject)
					{
						m_offsets[9] = canonicalForm.length() - m_offsets[8];
					}
					canonicalForm.append('M');
				}
				else if (sameObject)
				{
					m_offsets[8] = -1;
				}

				if (s != 0L)
				{
					if (sameObject)
					{
						m_offsets[10] = canonicalForm.length();
					}
					canonicalForm.append(s);
					if (sameObject)
					{
						m_offsets[11] = canonicalForm.length() - m_offsets[10];
					}
					canonicalForm.append('S');
				}
				else if (sameObject)
				{
					m_offsets[10] = -1;
				}

				value.attach(canonicalForm);
			}
			else
			{
				// Already canonical: the target takes this value's characters unchanged.
				value.attach(this);
			}
		}
		catch (OverflowException oe)
		{
			// Values too large for long arithmetic: use BigDecimal instead.
			BigDecimal s = getSecondsDecimal();
			// Same carry chain as above, done in BigDecimal; inCanonical records whether every
			// step got by without a carry.
			notCanonical = s.compareTo(Arithmetic._60_) >= 0;
			boolean inCanonical = !notCanonical;
			BigDecimal dminutes = null;
			BigDecimal rminutes = null;
			if (notCanonical)
			{
				// Rounding mode 3 is BigDecimal.ROUND_FLOOR, so dminutes is the whole minutes held
				// in the seconds, and s keeps the remainder, including any fraction.
				dminutes = s.divide(Arithmetic._60_, 0, 3);
				rminutes = getMinutesDecimal().add(dminutes);
				s = s.subtract(dminutes.multiply(Arithmetic._60_));
			}
			else
			{
				rminutes = getMinutesDecimal();
			}

			notCanonical = rminutes.compareTo(Arithmetic._60_) >= 0;
			inCanonical = inCanonical && !notCanonical;
			BigDecimal dhours = null;
			BigDecimal rhours = null;
			int rminutesInt = 0;
			if (notCanonical)
			{
				dhours = rminutes.divide(Arithmetic._60_, 0, 3);
				rhours = getHoursDecimal().add(dhours);
				// Hours and minutes become int remainders after the carry, reusing the quotient
				// already computed.
				rminutesInt = Arithmetic.moduloInt(rminutes, Arithmetic._60_, dhours);
			}
			else
			{
				rhours = getHoursDecimal();
				rminutesInt = rminutes.intValue();
			}

			notCanonical = rhours.compareTo(Arithmetic._24_) >= 0;
			inCanonical = inCanonical && !notCanonical;

			BigDecimal ddays = null;
			BigDecimal rdays = null;
			int rhoursInt = 0;
			if (notCanonical)
			{
				ddays = rhours.divide(Arithmetic._24_, 0, 3);
				rdays = getDaysDecimal().add(ddays);
				rhoursInt = Arithmetic.moduloInt(rhours, Arithmetic._24_, ddays);
			}
			else
			{
				rdays = getDaysDecimal();
				rhoursInt = rhours.intValue();
			}
			if (!inCanonical)
			{
				UnsyncStringBuffer canonicalForm = new UnsyncStringBuffer(m_length + 1);
				if (m_negative)
				{
					canonicalForm.append('-');
				}
				canonicalForm.append('P');

				// Days are appended as the BigDecimal itself, while hours and minutes use the int
				// remainders.
				if (rdays.compareTo(Arithmetic._0_) != 0)
				{
					if (sameObject)
					{
						m_offsets[4] = canonicalForm.length();
					}
					canonicalForm.append(rdays);
					if (sameObject)
					{
						m_offsets[5] = canonicalForm.length() - m_offsets[4];
					}
					canonicalForm.append('D');
				}
				else if (sameObject)
				{
					m_offsets[4] = -1;
				}

				// Seconds may carry a fraction here, so a nonzero test on the decimal decides
				// whether the S part is written.
				boolean haveSeconds = s.compareTo(Arithmetic._0_) != 0;

				if (rhoursInt != 0 || rminutesInt != 0 || haveSeconds)
				{
					canonicalForm.append('T');
				}

				if (rhoursInt != 0)
				{
					if (sameObject)
					{
						m_offsets[6] = canonicalForm.length();
					}
					canonicalForm.append(rhoursInt);
					if (sameObject)
					{
						m_offsets[7] = canonicalForm.length() - m_offsets[6];
					}
					canonicalForm.append('H');
				}
				else if (sameObject)
				{
					m_offsets[6] = -1;
				}

				if (rminutesInt != 0)
				{
					if (sameObject)
					{
						m_offsets[8] = canonicalForm.length();
					}
					canonicalForm.append(rminutesInt);
					if (sameObject)
					{
						m_offsets[9] = canonicalForm.length() - m_offsets[8];
					}
					canonicalForm.append('M');
				}
				else if (sameObject)
				{
					m_offsets[8] = -1;
				}

				if (haveSeconds)
				{
					if (sameObject)
					{
						m_offsets[10] = canonicalForm.length();
					}
					canonicalForm.append(s);
					if (sameObject)
					{
						m_offsets[11] = canonicalForm.length() - m_offsets[10];
					}
					canonicalForm.append('S');
				}
				else if (sameObject)
				{
					m_offsets[10] = -1;
				}

				value.attach(canonicalForm);
			}
			else
			{
				value.attach(this);
			}
		}
	}

	public TypedValue copyValue(boolean ignoreReadOnly)
	{
		return new XSDayTimeDuration(this,ignoreReadOnly);
	}

	public final long getTotalSeconds() throws OverflowException
	{
		long seconds = getSeconds();
		// Folds days, hours and minutes together in long arithmetic; for example, P1DT2H3M4S gives
		// ((1*24+2)*60+3)*60+4 = 93784.
		long totalSeconds = ((getDays() * 24L) + getHours()) * 60L + getMinutes();
		totalSeconds = seconds + (totalSeconds * 60L);
		// A wrapped sum smaller than the seconds part is reported as OverflowException, which
		// callers use to switch to BigDecimal.
		if (totalSeconds < seconds)
		{
			throw new OverflowException();
		}
		// The sign comes from the first source character, so a leading '-' negates the total.
		return (m_source[m_offset] == '-' ? -totalSeconds : totalSeconds);
	}

	public final BigDecimal getTotalSecondsDecimal()
	{
		// Returns the magnitude only; no sign is applied here, unlike getTotalSeconds.
		BigDecimal allTheSeconds = getSecondsDecimal();
		// multiply the minutes by 60 and add them in.
		BigDecimal minutes = getMinutesDecimal().multiply(Arithmetic._60_);
		allTheSeconds = allTheSeconds.add(minutes);

		// multiply the hours by 60x60 and add them in.
		BigDecimal hours = getHoursDecimal().multiply(Arithmetic._60_x_60_);
		allTheSeconds = allTheSeconds.add(hours);

		// multiply the days by 24x60x60 and add them in.
		BigDecimal days = getDaysDecimal().multiply(Arithmetic._60_x_60_x_24_);
		allTheSeconds = allTheSeconds.add(days);

		return allTheSeconds;
	}

	public boolean validate()
	{
		// The superclass check leaves m_offsets filled, with -1 for a missing component; slots 0
		// and 2 are the year and month starts.
		if (super.validate())
		{
			// no year or month parts allowed
			return m_offsets[0] == -1 && m_offsets[2] == -1;
		}
		else
		{
			return false;
		}
	}

	public void assumeZero()
	{
		// The zero duration is stored as the literal PT0S.
		super.attach(CANONICAL_ZERO,0,CANONICAL_ZERO.length);
	}

	protected void initialize()
	{
		m_typeId = 16;
	}

	/**
	 * This works out to 86400 seconds. MILLISECONDS_PER_DAY is 86400000, and its decimal copy is
	 * the day size in the overflow path of toNativeBytes.
	 */
	private static final long SECONDS_PER_DAY = (1000 * 60 * 60 * 24) / 1000;
	private static final long MILLISECONDS_PER_DAY = SECONDS_PER_DAY * 1000;
	private static final BigDecimal MILLISECONDS_PER_DAY_DECIMAL = new BigDecimal((double) MILLISECONDS_PER_DAY);
	public static final char[] CANONICAL_ZERO = "PT0S".toCharArray();

}
