package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidityConstraint;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharacterClasses;

import java.math.BigDecimal;

/**
 * The xs:duration type.  The lexical value is kept as characters; parse() and
 * validate() record where each component starts, and how long it is, in m_offsets.
 */
public class XSDuration extends XSAnyAtomicType
{

    /**
     * Index pairs into m_offsets. Each even index holds where a component's digits start in
     * m_source, and the next odd index holds how many characters they span. Both are -1 when the
     * component is absent. The pairs run in lexical order, from years through seconds, and
     * validate() relies on that order to reject components that are out of order or repeated.
     */
    protected static final int YEARS_OFFSET = 0;
    protected static final int YEARS_LENGTH = 1;
    protected static final int MONTHS_OFFSET = 2;
    protected static final int MONTHS_LENGTH = 3;
    protected static final int DAYS_OFFSET = 4;
    protected static final int DAYS_LENGTH = 5;
    protected static final int HOURS_OFFSET = 6;
    protected static final int HOURS_LENGTH = 7;
    protected static final int MINUTES_OFFSET = 8;
    protected static final int MINUTES_LENGTH = 9;
    protected static final int SECONDS_OFFSET = 10;
    protected static final int SECONDS_LENGTH = 11;
    protected static final int OFFSETS_LENGTH = 12;

    protected static final char[] ZERO = {'0'};

    public static final char	DURATION_CHAR = 'P';
    public static final char	YEARS_CHAR    = 'Y';
    public static final char	MONTHS_CHAR   = 'M';
    public static final char	DAYS_CHAR     = 'D';
    public static final char	TIME_CHAR     = 'T';
    public static final char	HOURS_CHAR    = 'H';
    /**
     * This is the same character as MONTHS_CHAR; getOffsetType() tells the two apart by whether a
     * 'T' has been seen.
     */
    public static final char	MINUTES_CHAR  = 'M';
    public static final char	SECONDS_CHAR  = 'S';

	public static final char[] ZULU_DAY_TIME_DURATION = "PT0S".toCharArray();
	public static final char[] ZERO_DURATION_TIME = "PT0S".toCharArray();


    protected int[] m_offsets;
    protected int m_start;         // First non-whitespace character
    protected boolean m_negative;  // Corresponds to '-' sign in duration string

    /** Set by parse() when a decimal point was found. */
    protected boolean m_isSecondsFraction;
    /**
     * Start points for comparing durations that are not both year-month or both day-time.
     * compare() returns an order only when adding each duration to all four gives the same result.
     */
    protected static final XSDateTime[] COMPARISON_DATE_TIMES =
    {
			new XSDateTime("1696-09-01T00:00:00Z"),
			new XSDateTime("1697-02-01T00:00:00Z"),
			new XSDateTime("1903-03-01T00:00:00Z"),
			new XSDateTime("1903-07-01T00:00:00Z")
	};

    public XSDuration( )
    {
    }

    public XSDuration( char[] source, int offset, int length )
    {
        super( source, offset, length );
    }

    public XSDuration( CharArrayReference period )
    {
        super( period );
    }

    public XSDuration( String period )
    {
        super( period );
    }

    /**
    Copies another duration, including its component offsets, start and sign.
    */
    protected XSDuration(XSDuration source, boolean attach )
    {
        super( source, attach );
        if ( source.m_offsets != null )
        {
            // The copy gets its own offsets array, so parsing either value later does not disturb
            // the other.
            m_offsets = new int[source.m_offsets.length];
            System.arraycopy( source.m_offsets, 0, m_offsets, 0, m_offsets.length );
        }
        m_start = source.m_start;
        m_negative = source.m_negative;
    }

	/**
	Compares this duration with another.  Year-month and day-time durations
	are compared by their components; other durations are added to each of the
	comparison date-times, and the results must agree.
	@param value another Duration to compare this Duration to.
	@return an ordering value for this duration and value.
	@see #COMPARISON_DATE_TIMES
	 * @throws TLException if the order differs between the comparison date-times
	*/
	public int compare( TypedValue value ) throws TLException {
		assert value != null : "XSDuration::compare(): typedValue is null.";
		assert value instanceof XSDuration : "XSDuration::compare(): typedValue not duration.";

		XSDuration duration = (XSDuration) value;
		ensureParsed( );
		duration.ensureParsed( );

		// A negative duration orders before any non-negative one without its components being
		// looked at. The sign character at m_start is checked; a zero such as "-PT0S" is not
		// negative.
		boolean negative = ( m_source[m_start] == '-' ) && !isZero( );
		boolean durationsNegative = ( duration.m_source[duration.m_start] == '-' ) && !duration.isZero( );

		if ( negative && !durationsNegative ) {
			return -1;
		}
		if ( !negative && durationsNegative ) {
			return 1;
		}

		// 55: xs:yearMonthDuration
		if ( m_typeId == 55 && value.getTypeId() == 55 ) {
			return compareYearMonthDurations( (XSYearMonthDuration)this, (XSYearMonthDuration)value );
		}

		// 16: xs:dayTimeDuration
		if ( m_typeId == 16 && value.getTypeId() == 16 ) {
			return compareDayTimeDurations( (XSDayTimeDuration)this, (XSDayTimeDuration)value );
		}

		// temp1 and temp2 are reused for all four start points; each add() overwrites them.
		XSDateTime temp1 = new XSDateTime( );
		XSDateTime temp2 = new XSDateTime( );

		XSDateTime.add( temp1, COMPARISON_DATE_TIMES[0], this );
		XSDateTime.add( temp2, COMPARISON_DATE_TIMES[0], (XSDuration) value );
		int result1 = temp1.compare( temp2 );

		XSDateTime.add( temp1, COMPARISON_DATE_TIMES[1], this );
		XSDateTime.add( temp2, COMPARISON_DATE_TIMES[1], (XSDuration) value );
		int result2 = temp1.compare( temp2 );

		XSDateTime.add( temp1, COMPARISON_DATE_TIMES[2], this );
		XSDateTime.add( temp2, COMPARISON_DATE_TIMES[2], (XSDuration) value );
		int result3 = temp1.compare( temp2 );

		XSDateTime.add( temp1, COMPARISON_DATE_TIMES[3], this );
		XSDateTime.add( temp2, COMPARISON_DATE_TIMES[3], (XSDuration) value );
		int result4 = temp1.compare( temp2 );

		// If the four start points disagree, the two durations have no defined order, and an error
		// is raised instead of a result.
		if ( result1 == result2 &&
				result2 == result3 &&
				result3 == result4 ) {
			return result1;
		}

		throw ValidityConstraint.nonDeterministicComparison( this.toString( ),
															 ((XSDuration)value).toString( ) );
	}

	/**
	 * Throws OverflowException when the seconds have a fractional part; getSecondsDecimal()
	 * handles those. Absent seconds give 0.
	 */
	public final long getSeconds( ) throws OverflowException {
		if ( m_isDirty ) {
			parse( );
		}

		if ( m_isSecondsFraction ) {
			throw new OverflowException( );
		}

		int offset = m_offsets[SECONDS_OFFSET];
		int length = m_offsets[SECONDS_LENGTH];

		for ( int i = offset+length-1 ; i >= offset ; i-- ) {
			if ( m_source[i] == '.' ) {
				length = i - offset;
				break;
			}
		}
		return parseLong( offset,length );
	}

	/**
	 * The long getters read only the digits, so each result is non-negative whatever the sign.
	 * Absent components give 0.
	 */
	public final long getMinutes( ) throws OverflowException {
		if ( m_isDirty ) {
			parse( );
		}
		return parseLong( m_offsets[MINUTES_OFFSET], m_offsets[MINUTES_LENGTH] );
	}

	public final long getHours( ) throws OverflowException {
		if ( m_isDirty ) {
			parse( );
		}
		return parseLong( m_offsets[HOURS_OFFSET], m_offsets[HOURS_LENGTH] );
	}

	public final long getDays( ) throws OverflowException {
		if ( m_isDirty ) {
			parse( );
		}
		return parseLong( m_offsets[DAYS_OFFSET], m_offsets[DAYS_LENGTH] );
	}

	public final long getMonths( ) throws OverflowException {
		if ( m_isDirty ) {
			parse( );
		}
		return parseLong( m_offsets[MONTHS_OFFSET], m_offsets[MONTHS_LENGTH] );
	}

	public final long getYears( ) throws OverflowException {
		if ( m_isDirty ) {
			parse( );
		}
		return parseLong( m_offsets[YEARS_OFFSET], m_offsets[YEARS_LENGTH] );
	}

	/**
	 * Parses the seconds text with its fraction, e.g. "12.5" gives 12.5. The sign is not applied,
	 * and an absent component gives zero. The decimal getters below do the same for their
	 * components.
	 */
	public final BigDecimal getSecondsDecimal( ) {
		if ( m_isDirty ) {
			parse( );
		}

		return ( m_offsets[SECONDS_OFFSET] != -1 ) ?
				new BigDecimal( new String( m_source, m_offsets[SECONDS_OFFSET],
														m_offsets[SECONDS_LENGTH] ) ) :
				Arithmetic._0_;
	}

	public final BigDecimal getMinutesDecimal( ) {
		if ( m_isDirty ) {
			parse( );
		}
		return ( m_offsets[MINUTES_OFFSET] != -1 ) ?
				new BigDecimal( new String( m_source, m_offsets[MINUTES_OFFSET],
														m_offsets[MINUTES_LENGTH] ) ) :
				Arithmetic._0_;
	}

	public final BigDecimal getHoursDecimal( ) {
		if ( m_isDirty ) {
			parse( );
		}
		return ( m_offsets[HOURS_OFFSET] != -1 ) ?
				new BigDecimal( new String( m_source, m_offsets[HOURS_OFFSET],
														m_offsets[HOURS_LENGTH] ) ) :
				Arithmetic._0_;
	}

	public final BigDecimal getDaysDecimal( ) {
		if ( m_isDirty ) {
			parse( );
		}
		return ( m_offsets[DAYS_OFFSET] != -1 ) ?
				new BigDecimal( new String( m_source, m_offsets[DAYS_OFFSET],
														m_offsets[DAYS_LENGTH] ) ) :
				Arithmetic._0_;
	}

	public final BigDecimal getMonthsDecimal( ) {
		if ( m_isDirty ) {
			parse( );
		}
		return ( m_offsets[MONTHS_OFFSET] != -1 ) ?
				new BigDecimal( new String( m_source, m_offsets[MONTHS_OFFSET],
														m_offsets[MONTHS_LENGTH] ) ) :
				Arithmetic._0_;
	}

	public final BigDecimal getYearsDecimal( ) {
		if ( m_isDirty ) {
			parse( );
		}
		return ( m_offsets[YEARS_OFFSET] != -1 ) ?
				new BigDecimal( new String( m_source, m_offsets[YEARS_OFFSET],
														m_offsets[YEARS_LENGTH] ) ) :
				Arithmetic._0_;
	}


	public final boolean isNegative( ) {
		if ( m_isDirty ) {
			parse( );
		}
		return m_negative;
	}

	/**
	 * True when no digit of this duration is other than 0, as in "-PT0S" or "P0D".
	 */
	private boolean isZero( ) {
		for ( int i = m_start ; i < m_offset + m_length ; i++ ) {
			if ( m_source[i] >= '1' && m_source[i] <= '9' ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reuses the existing array. Setting every slot to -1 marks all components absent until
	 * parse() or validate() fills them in.
	 */
	private void initializeOffsets( ) {

		if ( m_offsets == null ) {
			m_offsets = new int[OFFSETS_LENGTH];
		}

		for ( int i = 0 ; i < OFFSETS_LENGTH ; i++ ) {
			m_offsets[i] = -1;
		}
	}

	/**
	 * Stores one component of this duration in the given value: zero when the
	 * component is absent, with a leading '-' when the duration is negative,
	 * and empty when this value is empty.
	 *
	 * @param component receives the component
	 * @param index index of the component's offset in m_offsets
	 * @param nextIndex index of the component's length in m_offsets
	 */
	private void getDurationComponent( XSDecimal component, int index, int nextIndex )
    {
        assert component != null : "XSDuration::getDurationComponent(): integer is null.";

    	if ( !isEmpty( ) ) {
    		if ( m_isDirty ) {
    			parse( );
    		}
    		// The offsets are read only after parsing and canonical form, so they refer to the
    		// current text of m_source.
    		if ( !m_inCanonicalForm ) {
    			inCanonicalForm( this );
    		}
    		// A non-positive offset, including the -1 left for an absent component, yields zero.
    		if ( m_offsets[index] <= 0 ) {
    			component.assumeZero( );
    		} else if ( m_negative ) {
    			negativeCopy( component, m_offsets[index], m_offsets[nextIndex] );
    		} else {
    			component.attach( m_source, m_offsets[index], m_offsets[nextIndex] );
    		}
        } else {
			component.makeEmpty( );
        }
    }

    /**
     * Writes '-' and then the component's digits into fresh storage of length + 1. For "-P5D" the
     * days come out as "-5", two characters.
     */
    private void negativeCopy( XSDecimal component, int m_offset, int m_length ) {
        component.allocate( m_length + 1 );
        char[] targetSource = component.getArray( );
        int targetOffset = component.getOffset( );
        targetSource[targetOffset] = '-';
        System.arraycopy( m_source, m_offset, targetSource, targetOffset + 1, m_length );
    }


    /**
    Returns the offset type for the specified character.
    Handles the overloaded use of the M character.
    */
    private int getOffsetType( boolean time, char ch )
    {

    	// Stays -1 for a character that is not a designator in the current part. validate() then
    	// rejects it, because lastOffsetType starts at -1.
    	int offset = -1;

        if ( time )
        {
            switch ( ch )
            {
                case HOURS_CHAR:
					{
						offset = HOURS_OFFSET;
					}
					break;
                case MINUTES_CHAR:
					{
						offset = MINUTES_OFFSET;
					}
					break;
                case SECONDS_CHAR:
					{
						offset = SECONDS_OFFSET;
					}
					break;
            }
        }
        else
        {
            switch ( ch )
            {
                case YEARS_CHAR:
					{
						offset = YEARS_OFFSET;
					}
					break;
                case MONTHS_CHAR:
					{
						offset = MONTHS_OFFSET;
					}
					break;
                case DAYS_CHAR:
					{
						offset = DAYS_OFFSET;
					}
					break;
            }
        }
        return offset;
    }


    /**
     * Stores the years component of this duration in the given value.
     *
     * @param aValue receives the number of years.
     */
    public final void getYears( XSInteger aValue )
    {
    	getDurationComponent( aValue, YEARS_OFFSET, YEARS_LENGTH );
    }

    /**
     * Stores the months component of this duration in the given value.
     *
     * @param aValue receives the number of months.
     */
    public final void getMonths( XSInteger aValue )
    {
    	getDurationComponent( aValue, MONTHS_OFFSET, MONTHS_LENGTH );
    }

    /**
     * Stores the days component of this duration in the given value.
     *
     * @param aValue receives the number of days.
     */
    public final void getDays( XSInteger aValue )
    {
    	getDurationComponent( aValue, DAYS_OFFSET, DAYS_LENGTH );
    }


    /**
     * Stores the hours component of this duration in the given value.
     *
     * @param aValue receives the number of hours.
     */
    public final void getHours( XSInteger aValue )
    {
    	getDurationComponent( aValue, HOURS_OFFSET, HOURS_LENGTH );
    }

    /**
     * Stores the minutes component of this duration in the given value.
     *
     * @param aValue receives the number of minutes.
     */
    public final void getMinutes( XSInteger aValue )
    {
    	getDurationComponent( aValue, MINUTES_OFFSET, MINUTES_LENGTH );
    }

    /**
     * Stores the seconds component of this duration in the given value.
     *
     * @param aValue receives the number of seconds.
     */
    public final void getSeconds( XSDecimal aValue )
    {
    	getDurationComponent( aValue, SECONDS_OFFSET, SECONDS_LENGTH );
    }

    /**
     * Records the offset and length of each component of the duration in
     * m_offsets, and sets the sign.  The value is assumed to be valid.
     */
    protected void parse( )
    {

        // Relies on the value having passed validate(). The digit scan stops only at a non-digit,
        // so every number must be followed by a designator.
        initializeOffsets( );
        // Reset on every parse so that a fraction seen in earlier text does not linger.
        m_isSecondsFraction = false;

        m_start = leftTrim( );

        int start = m_start;
        // end is exclusive: one past the last non-whitespace character.
        int end = rightTrim( ) + 1;

        boolean time = false;

        m_negative = (m_source[start] == '-');
        if ( m_negative )
        {
            start++; // Skip sign
        }
        // The sign, when present, comes before the 'P'.
        start++; // Skip 'P'

        // Start of main loop
        while ( start < end )
        {
            int offset = start;

            // Zero or more digits
            while ( CharacterClasses.isDecimalDigit( m_source[start] ) )
            {
                start++;
            }

            // Pick up the dot value and any following digits
            if ( m_source[start] == '.' )
            {
                m_isSecondsFraction = true;
                while ( ++start < end && CharacterClasses.isDecimalDigit( m_source[start] ) )
                {
                    // Skip the zero or more decimal digits following period
                }
            }

            if ( start < end )
            {
                // 'T' records no offsets; it only switches 'M' from months to minutes.
                char ch = m_source[start];
                if ( ch == TIME_CHAR )
                {
                    time = true;
                }
                else
                {
                    int offsetType = getOffsetType( time, ch );
                    // The digits, and any fraction, run from offset up to the designator, so the
                    // recorded length excludes the designator.
                    m_offsets[offsetType] = offset;
                    m_offsets[offsetType + 1] = start - offset;
                }
                start++; // Next character
            }
        }
    }

	/**
	Checks that this value has a legal xs:duration lexical form, recording the
	sign and the component offsets on the way.  Does not throw.
	@return true if this value is in a valid lexical format; false otherwise.
	*/
	public boolean validate( )
	{

		// Cleared up front, so the value counts as checked whatever the result.
		m_isDirty = false;

        initializeOffsets( );

		m_start = leftTrim( );
		// A -1 start is rejected here, before m_source is indexed with it.
		if ( m_start == -1 )
		{
			return false;
		}
        int start = m_start;
        int end = rightTrim( ) + 1;
        m_negative = (m_source[start] == '-');
        if ( m_negative )
        {
            start++;
        }

        // A 'P' must follow the optional sign and must not be the last character, so "P" and "-P"
        // are invalid.
        if ( start < end && m_source[start++] == DURATION_CHAR ) {
        	if ( start >= end ) {
				return false;
        	}
        } else {
			return false;
        }

		// Components must appear in increasing offset order
        int lastOffsetType = -1;
        boolean time = false;
        // The loop's start++ steps past each designator or 'T'.
        for ( ; start < end ; start++ ) {
            int offset = start;

            // Zero or more digits
            while ( start < end &&
					CharacterClasses.isDecimalDigit( m_source[start] ) ) {
                start++;
            }

            // Pick up the decimal point and any digits immediately after '.'
			// Kept for getSeconds() as parse() keeps it; only the seconds, the last part, may
			// have one.
			boolean isSecondsFraction = m_isSecondsFraction = start < end && m_source[start] == '.';
			if ( isSecondsFraction ) {
                start++; // Skip '.'
                // Following decimal digits
                while ( start < end &&
						CharacterClasses.isDecimalDigit( m_source[start] ) ) {
                    start++;
                }
            }
			// A number must be followed by a designator
			if ( start >= end ) {
				return false;
			}
			char ch = m_source[start];
			// Only the first 'T' switches to the time part. A second one goes through
			// getOffsetType() with time set and is rejected.
			if ( !time && ch == TIME_CHAR ) {
				// No digits may come before 'T'
				if ( start - offset > 0 ) {
					return false;
				}
				time = true;
			} else {
				int offsetType = getOffsetType( time, ch );
				// A fraction is allowed only on seconds: "PT1.5S" passes and "P1.5D" fails.
				if ( isSecondsFraction && offsetType != SECONDS_OFFSET ) {
					return false;
				}
                // Offset types must be ordered properly in time or not
				if ( offsetType <= lastOffsetType ) {
                    return false;
                }
				// A designator with no digits before it, as in "PD", is rejected.
				if ( offset == start ) {
					return false;
				}
                lastOffsetType = offsetType;
            	m_offsets[offsetType] = offset;
            	m_offsets[offsetType + 1] = start - offset;
			}
        }

        // A 'T' with no hour, minute or second after it, as in "P1DT", is invalid.
        if ( time && m_offsets[HOURS_LENGTH] <= 0 && m_offsets[MINUTES_LENGTH] <= 0
		     && m_offsets[SECONDS_LENGTH] <= 0 ) {
            return false;
        }

        return true;
	}

	/**
	 * Keeps the text only up to the months designator, or the years designator when there are no
	 * months, so day and time parts are dropped. For example, "P1Y2M3D" becomes "P1Y2M".
	 */
	private void castToYMDuration( XSDuration duration ) {
		m_start = duration.m_start;

		int end;
		if ( duration.m_offsets[MONTHS_OFFSET] > 0 ) {
			end = duration.m_offsets[MONTHS_OFFSET] + duration.m_offsets[MONTHS_LENGTH];
		} else if ( duration.m_offsets[YEARS_OFFSET] > 0 ) {
			end = duration.m_offsets[YEARS_OFFSET] + duration.m_offsets[YEARS_LENGTH];
		} else {
			end = 0;
		}

		if ( end == 0 ) {
			// No year or month component: use the canonical zero
			attach( XSYearMonthDuration.CANONICAL_ZERO, 0, XSYearMonthDuration.CANONICAL_ZERO.length );
		} else {
			attach( duration.m_source, duration.m_start, end - m_start + 1 );
		}
	}


	/**
	 * With a year or month component, builds fresh text from 'P' plus the day and time parts only.
	 * Otherwise it shares the source text unchanged.
	 */
	private void castToDTDuration( XSDuration source ) {

		if ( source.m_offsets[YEARS_OFFSET] > 0 ||
			 source.m_offsets[MONTHS_OFFSET] > 0 ) {
			// The base covers 'P', and 'T' when a time component is present; each present
			// component adds its digits plus its designator. For "P1Y2DT3H" the total is
			// 2 + 2 + 2 = 6, the length of "P2DT3H".
			int length = ( source.m_offsets[HOURS_OFFSET] > 0 || source.m_offsets[MINUTES_OFFSET] > 0
					|| source.m_offsets[SECONDS_OFFSET] > 0 ) ? 2 : 1;
			for ( int i = DAYS_OFFSET ; i < SECONDS_LENGTH ; i++ ) {
				// Check the component's offset, then count its length
				if ( source.m_offsets[i++] > 0) {
					length += source.m_offsets[i] + 1;
				}
			}

			if ( m_negative ) {
				length++;
			}

			allocate( length );
			int start = m_offset;
			if ( m_negative ) {
				m_source[start++] = '-';
			}

			m_source[start++] = 'P';
			int sourceOffset;
			if ( source.m_offsets[DAYS_OFFSET] > 0 ) {
				sourceOffset = source.m_offsets[DAYS_OFFSET];
			} else {
				// With no days, copying starts at the 'T', one character before the first time
				// component.
				sourceOffset = source.m_offsets[HOURS_OFFSET] - 1;
				if ( sourceOffset < 0 ) {
					sourceOffset = source.m_offsets[MINUTES_OFFSET] - 1;
					if ( sourceOffset < 0 ) {
						sourceOffset = source.m_offsets[SECONDS_OFFSET] - 1;
						if ( sourceOffset < 0 ) {
							attach( ZERO_DURATION_TIME, 0, ZERO_DURATION_TIME.length );
						}
					}
				}
			}
			if ( sourceOffset > 0 ) {
				System.arraycopy( source.m_source, sourceOffset, m_source, start,
									length - (start - m_offset) );
			}
		} else {
			attach( source.m_source, source.m_offset, source.m_length );
		}
	}


    protected void initialize( )
    {
        // 19 is the id for xs:duration. compare() and castFrom() tell the subtypes apart by 16 and
        // 55.
        m_typeId = 19;
    }

    /**
     * Returns a copy of this duration.
     *
     * @param deep passed on to the copy constructor
     * @return	the copied type instance
     */
    public TypedValue copyValue( boolean deep ) {
			return new XSDuration( this, deep );
    }


    /**
     * Casts like castFrom( ), except that casting between xs:dayTimeDuration (16)
     * and xs:yearMonthDuration (55) is illegal.
     *
     * @param source a type instance to cast from.
     */
    public void castFromNov2003( TypedValue source )	throws TLException {
		int targetId = getTypeId( );
		int sourceId = source.getTypeId( );

		if ((targetId == 16 && sourceId == 55 ) ||
			   ( targetId == 55 && sourceId == 16 ) ) {
			illegalCast( source );
		} else {
			castFrom( source );
		}
	}

	/**
	 * Casts the given value to this duration type, then validates and
	 * canonicalizes the result.
	 * @param source TypeValue containing a xs:duration lexical value.
	 */
	public void castFrom( TypedValue source ) throws TLException {

        int sourceId = source.getTypeId( );

        // These source types are taken as text and checked by validate() below.
        switch ( sourceId )
        {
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
                this.attach( source.getArray( ),
                			 source.getOffset( ),
                			 source.getLength( )
                );
                break;

        	case 16:
        	case 19:
            case 55:
            	XSDuration sourceDuration = (XSDuration)source;
            	// The offsets are copied below, so the source must be parsed first.
            	if ( sourceDuration.m_isDirty ) {
            		sourceDuration.parse( );
            	}

                m_negative = sourceDuration.m_negative;
				// Casting to the other subtype rewrites the text, so finding the offsets is left
				// to validate(), which the dirty flag triggers below.
				if ( m_typeId != 19 && m_typeId != sourceId ) {
					if ( m_typeId == 55 ) {
						castToYMDuration( sourceDuration );
					} else if ( m_typeId == 16 ) {
						castToDTDuration( sourceDuration );
					}
	            	m_isDirty = true;
					break;
				}
				// For the same type, or an xs:duration target, the source's parse is reused
				// instead of parsing again.
				castAttach( sourceDuration, false );
				if ( m_offsets == null ) {
					m_offsets = new int[OFFSETS_LENGTH];
				}
				m_start = sourceDuration.m_start - sourceDuration.getOffset( );
				System.arraycopy( sourceDuration.m_offsets, 0, m_offsets, 0, OFFSETS_LENGTH );
				// Offsets are shifted by the source's offset; absent components keep -1.
				int offset = sourceDuration.getOffset( );
				updateOffset( YEARS_OFFSET, offset );
				updateOffset( MONTHS_OFFSET, offset );
				updateOffset( DAYS_OFFSET, offset );
				updateOffset( HOURS_OFFSET, offset );
				updateOffset( MINUTES_OFFSET, offset );
				updateOffset( SECONDS_OFFSET, offset );
                break;

            default:
                {
                    illegalCast( source );
                }
                break;
        }

		// An empty value skips validation and canonical form.
		if ( !isEmpty( ) ) {
	        if ( m_isDirty && !validate( ) ) {
				invalidCast( source );
	        }

	        validateExtended( );
	        inCanonicalForm( this );
		}
    }

	/*
	duration = 	( '-' )? 'P' (year)? (month)? (day)? ('T' (hour)? (minute)? (second)?)?
	year =      	 numberString 'Y'
	month = 		numberString 'M'
	day = 		numberString 'D'
	hour = 		numberString 'H'
	minute = 	numberString 'M'
	second = 	numberString ('.' numberString)? 'S'
	numberString = 	(digit)+
	*/
	private void ensureParsed( ) {
		if ( m_isDirty ) {
			parse( );
		}
	}


	/**
	 * Subtracts two from one component by component. It then carries seconds into minutes, minutes
	 * into hours and hours into days using floor division, so only the sign of days is left to
	 * decide. For example, comparing P1DT1H with PT25H: hours 1 - 25 = -24 give 0 hours and a
	 * carry of -1, then days 1 - 0 - 1 = 0, so the two are equal.
	 */
	private static int compareDayTimeDurations( XSDayTimeDuration one, XSDayTimeDuration two ) {

		XSInteger temp = new XSInteger( );
		XSDecimal decimalTemp = new XSDecimal( );

		// The component getters carry the duration's sign, so the differences are signed.
		one.getDays( temp );
		int oneDays = temp.getIntegerValue( );

		two.getDays( temp );
		int twoDays = temp.getIntegerValue( );
		twoDays *= -1;

		one.getHours( temp );
		int oneHours = temp.getIntegerValue( );

		two.getHours( temp );
		int twoHours = temp.getIntegerValue( );
		twoHours *= -1;

		one.getMinutes( temp );
		int oneMinutes = temp.getIntegerValue( );

		two.getMinutes( temp );
		int twoMinutes = temp.getIntegerValue( );
		twoMinutes *= -1;

		one.getSeconds( decimalTemp );
		double oneSeconds = (double) Double.parseDouble( decimalTemp.toString( ) );

		two.getSeconds( decimalTemp );
		double twoSeconds = (double) Double.parseDouble( decimalTemp.toString( ) );
		twoSeconds *= -1;

		double dTemp = oneSeconds + twoSeconds;

		double seconds = dTemp - quotient( dTemp, 60 ) * 60;
		int quotient = quotient( dTemp, 60 );
		int minutes,hours,days;

		int sum = oneMinutes + twoMinutes + quotient;
		minutes = modulo( sum, 60 );
		quotient = quotient( sum, 60 );

		sum = oneHours + twoHours + quotient;
		hours = modulo( sum, 24 );
		quotient = quotient( sum, 24 );
		days = oneDays + twoDays + quotient;

        if ( days >= 0 && hours >= 0 && minutes >= 0 && seconds >= 0 ) {
			if ( days == 0 && hours == 0 && minutes == 0 && seconds == 0 ) {
				return 0;
			}
			return 1;
		}
		return -1;
	}


	/**
	 * Compares by total months. P1Y against P12M gives 12 - 12 = 0, so the two are equal.
	 */
	private static int compareYearMonthDurations( XSYearMonthDuration one, XSYearMonthDuration two ) {
		XSInteger temp = new XSInteger( );

		one.getYears( temp );
		int oneYears = temp.getIntegerValue( );

		two.getYears( temp );
		int twoYears = temp.getIntegerValue( );
		twoYears *= -1;

		one.getMonths( temp );
		int oneMonths = temp.getIntegerValue( );

		two.getMonths( temp );
		int twoMonths = temp.getIntegerValue( );
		twoMonths *= -1;

		oneMonths += (oneYears * 12);
		oneYears = 0;

		twoMonths += (twoYears * 12);
		twoYears = 0;

		int months = oneMonths + twoMonths;

		int month = modulo( months, 12 );
		int quotient = quotient( months, 12 );
		int years = oneYears + twoYears + quotient;

        if ( years >= 0 && month >= 0 ) {
			if ( years == 0 && month == 0 ) {
				return 0;
			}
			return 1;
		}

		return -1;

	}


	/**
	 * Floor division: rounds toward negative infinity, unlike a plain int cast. quotient(-25, 24)
	 * gives -2 and quotient(-24, 24) gives -1.
	 */
	private static int quotient( double a, double b ) {
		double quotient = a / b;
		if ( quotient < 0 ) {
			// Round toward negative infinity
			if ( a % b != 0 ) {
				quotient -= 1;
			}
		}
		return (int) quotient;
	}


	/**
	 * For positive b the result lies in [0, b): modulo(-25, 24) gives 23.
	 */
	private static int modulo( double a, double b ) {
		return (int) (a - quotient( a, b)*b );
	}


	/**
	 * A -1 start or length marks an absent component and gives 0. Digits are summed from the
	 * right, so "123" gives 3 + 20 + 100. No sign or '.' is expected in the text.
	 */
	protected final long parseLong( int start, int length ) throws OverflowException {

		if ( start == -1 || length == -1 ) {
			return 0;
		}

		// A long holds at most 19 decimal digits, so longer text cannot fit.
		if ( length > 19 ) {
			throw new OverflowException( );
		}

		long value = 0;
		long weight = 1;
		for ( int i = start+length-1 ; i >= start ; i-- ) {
			value += (m_source[i] - '0') * weight;
			weight *= 10;
		}

		return value;
	}

    /**
     * Subtracts offset from the offset value at index, unless that value is -1,
     * which marks a component that is not present in the duration.
     *
     * @param index the index of the offset value
     * @param offset the value to subtract from the offset value
     */
    private void updateOffset( int index, int offset )
    {
        if ( m_offsets[index] != -1 )
        {
            m_offsets[index] -= offset;
        }
    }

}
