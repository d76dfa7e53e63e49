package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.error.TypeException;

import java.math.BigInteger;

public class XSInteger extends XSDecimal
{

  /**
   * This type reports true as "1" and false as "0" through getTrue() and getFalse().
   */
  private static final CharArrayReference TRUE = new CharString( "1" );
  private static final CharArrayReference FALSE = new CharString( "0" );

  /**
   * performs, and returns the outcome of, comparing two integers.
   *
   * @param mySource char[]
   * @param offset int
   * @param len int
   * @param inSource char[]
   *
   * @return int
   */
  static int compareIntegers( char[] mySource, int offset, int len, char[] inSource )
  {
    // A longer digit run is larger. Equal lengths are compared character by character, which for
    // '0'..'9' matches numeric order. Returns 1, -1 or 0.
    if( len > inSource.length )
    {
      return 1;
    }
    else if( len < inSource.length )
    {
      return -1;
    }
    char mine, yours;

    for( int i=0; i<len; i++ )
    {
      mine = mySource[ offset+i ];
      yours = inSource[ i ];
      if( mine > yours )
      {
        return 1;
      }
      else if( mine < yours )
      {
        return -1;
      }
    }
    return 0;
  }

  /**
   * XSInteger
   */
  public XSInteger()
  {
  }

  /**
   * XSInteger
   *
   * @param chars
   * @param start int
   * @param len int
   */
  public XSInteger( char[] chars, int start, int len )
  {
    super( chars, start, len );
  }

  /**
   * XSInteger
   *
   * @param array com.drabenix.util.CharArrayReference
   */
  public XSInteger( CharArrayReference array )
  {
    super( array );
  }

  /**
   * XSInteger
   *
   * @param value String
   */
  protected XSInteger( String value )
  {
    super( value );
  }

  /**
   * Method XSInteger
   *
   * @param value XSInteger
   * @param weakCopy boolean
   */
  protected XSInteger( XSInteger value, boolean weakCopy )
  {
    super( value, weakCopy );
  }

  /**
   * XSInteger
   *
   * @param value int
   * @exception com.drabenix.error.TLException
   */
  public XSInteger( int value )
    throws TLException
  {
    attachInteger( value );
  }

  /**
   * Method compare
   *
   * @param tvalue TypedValue
   *
   * @return int
   * @exception com.drabenix.error.TLException
   */
  public int compare( TypedValue tvalue )
    throws TLException
  {
    assert( tvalue != null ) : "XSInteger::compare(): typedValue is null.";

    int result;                               // << the return value

    // Only ids 17, 18 and 22 go to the superclass. Any other argument must be an XSInteger, or the
    // cast throws ClassCastException.
    switch( tvalue.getTypeId() )
    {

      // these types are compared by the superclass
      case 17:
      case 18:
      case 22:
        result = super.compare( tvalue );
        break;

      // otherwise compare as integers
      default:
        result = integerCompare( ( XSInteger )tvalue );

    }

    return result;
  }

  /**
   * Method copyValue
   *
   * @param weakCopy boolean
   *
   * @return TypedValue
   */
  public TypedValue copyValue( boolean weakCopy )
  {
    return new XSInteger( this, weakCopy );
  }

  /**
   * Method attachInteger
   *
   * @param originalInteger int
   *
   * @exception com.drabenix.error.TLException
   */
  public final void attachInteger( int originalInteger )
    throws TLException
  {
    // Zero is handled separately because the digit loop below writes nothing when the value is 0.
    if( originalInteger == 0 )
    {
      attach( ZERO, 0, 1 );
    }
    else
    {
      int integer = originalInteger;
      boolean negative = integer < 0;
      // Room is reserved for the widest int plus a sign. Digits are written right to left from the
      // end, e.g. -305 fills "-305" in the last 4 of 11 chars and m_length becomes 4.
      m_length = negative
        ? XSInt.MAX_INT.length + 1
        : XSInt.MAX_INT.length;
      allocate( m_length );

      m_offset += m_length;

      m_lastOffset = m_offset - 1;
      while( integer != 0 )
      {
        // The remainder keeps the dividend's sign, hence Math.abs. The value itself is never
        // negated, which would overflow for Integer.MIN_VALUE.
        m_source[ --m_offset ] = ( char )( ( '0' + Math.abs( integer % 10 ) ) );
        integer /= 10;
      }
      if( negative )
      {
        m_source[ --m_offset ] = '-';
      }
      m_length = m_lastOffset-m_offset + 1;
    }

    // validate() is the subclass's override, so a narrower type such as XSInt rejects out-of-range
    // values here with an invalid cast.
    if( !validate() )
    {
      throw TypeException.invalidCast( this.toString(), DataTypes.NAMES[ m_typeId ].toString() );
    }
  }

  /**
   * Method attachInteger
   *
   * @param originalInteger long
   *
   * @exception com.drabenix.error.TLException
   */
  public final void attachInteger( long originalInteger )
    throws TLException
  {
    if( originalInteger == 0 )
    {
      attach( ZERO, 0, 1 );
    }
    else
    {
      long integer = originalInteger;
      boolean negative = integer < 0;
      // Same scheme as the int version, sized from XSLong.MAX_LONG's length plus one for the sign.
      m_length = negative
        ? XSLong.MAX_LONG.length + 1
        : XSLong.MAX_LONG.length;
      allocate( m_length );

      m_offset += m_length;

      m_lastOffset = m_offset - 1;
      while( integer != 0 )
      {
        // Math.abs on the remainder also keeps Long.MIN_VALUE from overflowing.
        m_source[ --m_offset ] = ( char )( ( '0' + Math.abs( integer % 10 ) ) );
        integer /= 10;
      }
      if( negative )
      {
        m_source[ --m_offset ] = '-';
      }
      m_length = m_lastOffset - m_offset + 1;
    }

    if( !validate() )
    {
      throw TypeException.invalidCast( this.toString(), DataTypes.NAMES[ m_typeId ].toString() );
    }
  }

  /**
   * helper method to handle integer validation
   *
   */
  protected boolean validateInteger()
  {
    // The dirty flag is cleared up front, so it stays cleared even when validation fails.
    m_isDirty = false;

    int fsoff = leftTrim();
    // A -1 from leftTrim() rejects the value before any scanning.
    if( fsoff == -1 )
    {
      return false;
    }

    // m_offsets is created lazily with 8 slots. Slot 0 holds the sign offset, slot 2 the digit
    // offset and slot 3 the digit count, which later readers depend on.
    if( m_offsets == null )
    {
      m_offsets = new int[8];
    }

    m_lastOffset = rightTrim();
    final int offend = m_lastOffset + 1;   // << offend = position after the trimmed value

    // scan the sign and digits, fsoff ends up after the last one accepted
    fsoff = scanInteger( fsoff, offend );
    // Any character after the last one scanInteger() accepted makes the value invalid.
    if( fsoff < offend )
    {
      return false;   // << illegal data in string
    }
    // A scan that leaves both slots 1 and 3 at zero is rejected.
    if( m_offsets[ 1 ] + m_offsets[ 3 ] == 0 )
    {
      return false;
    }

    // Slots 4 to 7 are reset to -1 and 0, so nothing remains from an earlier parse.
    m_offsets[ 4 ] = -1;
    m_offsets[ 5 ] = 0;
    m_offsets[ 6 ] = -1;
    m_offsets[ 7 ] = 0;

    // if we get this far, then we have a valid integer;
    // set it up for future processing.
    return true;
  }

  /* core validation routine for integer types which have min/max inclusive/exclusive
   * values
   *
   * @param min the minimum value
   * @param max the maximum value
   *
   * @returns boolean
   */
  protected final boolean validateIntegerRange( char[] min, char[] max )
  {
    // Precondition: m_offsets must be filled by validateInteger(). For XSInt, "-2147483648"
    // compares equal to MIN_INT and passes, while "2147483648" exceeds MAX_INT and fails.
    int signOffset = m_offsets[ 0 ];
    char[] sub = ( signOffset != -1 && m_source[ signOffset ] == '-' )
      ? min
      : max;
    int compres = compareIntegers( m_source,
                                   m_offsets[ 2 ],
                                   m_offsets[ 3 ],
                                   sub );
    // the magnitude must not exceed the limit
    return compres < 1;
  }

  /**
   * Method initialize
   */
  protected void initialize()
  {
    m_typeId = 33;
  }

  /**
   * Overloaded the one in XSNumeric to set up the xs:decimal correctly
   * for each integer type: everything after the 'leftTrim' is the same
   *
   * @param value XSNumeric
   * @param check_xs11 boolean
   */
  protected void castFromDecimal( XSNumeric value, boolean check_xs11 )
  {
    // An empty source yields an empty result without touching m_offsets.
    if( value.isEmpty() )
    {
      makeEmpty();
    }
    else
    {
      super.castFromDecimal( value, check_xs11 );

      m_offsets[ 4 ] = -1;
      m_offsets[ 5 ] = 0;
      int intoff = m_offsets[ 2 ];
      if( intoff != -1 )
      {
        // Trims the value to the sign and integer digits, dropping anything after the integer
        // part.
        m_length = m_offsets[ 3 ] + ( m_offsets[ 0 ]==-1 ? 0 : 1 );
        m_lastOffset = intoff + m_offsets[ 3 ] - 1;

        // re-adjust the m_offets to handle negative zero
        if( isZero() && !getSign() )
        {
          m_offsets[ 0 ] = -1;
          m_offsets[ 1 ] = -1;
          m_offset++;
          m_length--;
        }
      }
    }

  }

  /**
   * overloaded one in XSNumeric, implementation is very similar
   * to decimal except for the final m_lastOffset calcs which must be
   * adjusted for integer
   *
   * @param xsf XSNumeric
   * @param check_xs11 boolean
   *
   * @exception com.drabenix.error.TLException
   */
  protected void castFromFloat( XSNumeric xsf, boolean check_xs11 ) throws TLException
  {

    if( xsf.isEmpty() )
    {
      makeEmpty();
    }
    else
    {
      super.castFromFloat( xsf, check_xs11 );

      // patch up negative zero
      if( m_offsets[ 0 ] != -1 &&
          m_source[ m_offsets[ 0 ] ] == '-' &&
          m_source[ m_offsets[ 2 ] ] == '0' )
      {
        m_offsets[ 0 ] = -1;
        m_offset++;
        m_length--;
      }

      m_offsets[ 4 ] = -1;
      m_offsets[ 5 ] = 0;
      int intoff = m_offsets[ 2 ];
      if( intoff != -1 )
      {
        // m_lastOffset ends on the last integer digit, or stays on the digit offset when the count
        // is 0.
        if( m_offsets[ 3 ] > 0 )
        {
          intoff += m_offsets[ 3 ] - 1;
        }
        m_lastOffset = intoff;
        m_length = m_lastOffset-m_offset + 1;
      }
    }
  }

  /**
   * Method validate
   *
   * @returns boolean
   */
  public boolean validate()
  {
    return validateInteger();
  }

  /**
   * Method inCanonicalForm
   *
   * @param value TypedValue
   */
  public void inCanonicalForm( TypedValue value )
  {
    if( m_isDirty )
    {
      parse();
    }

    // so regardless of if it's negative, positive, or unsigned, the process
    // is about the same.  With respect to integer, everything to the right
    // of the decimal point is stripped, and the rest is left alone.
    int signOffset = m_offsets[ 0 ];
    boolean neg = isNegative();
    int intOffset = m_offsets[ 2 ];
    int intLength = m_offsets[ 3 ];
    // With slot 1 at 0 the existing characters are reused. Otherwise a new string is built from
    // the optional '-' and the digits, with "0" standing in when there are no digits.
    if( m_offsets[ 1 ] == 0 )
    {

      int offset = neg ? signOffset : intOffset;
      int length = intOffset + intLength - offset;

      // this sort of reuse is ok cause we know that both this and value are decimals..
      if( value == this )
      {
        m_offset = offset;
        m_length = length;
      }
      else
      {
        value.attach( m_source, offset, length );
      }
    }
    else
    {
      final UnsyncStringBuffer sb = new UnsyncStringBuffer();
      if( neg )
      {
        sb.append( '-' );
      }
      if( intOffset == -1 || intLength == 0 )
      {
        sb.append( '0' );
      }
      else
      {
        sb.append( m_source, intOffset, intLength );
      }
      value.attach( sb.getArray(), sb.getOffset(), sb.getLength() );
    }
  }

  /**
   * sets the value to zero
   */
  public void assumeZero()
  {
    attach( ZERO, 0, ZERO.length );
  }

  /**
   * overrides the superclass version so that no checked exception is declared; an xs:integer
   * beyond the long range throws an ArithmeticException
   *
   * @returns long
   */
  public long getLongValue()
  {
    try
    {
      return super.getLongValue();
    }
    catch( OverflowException oe )
    {
      throw new ArithmeticException( "XSInteger::getLongValue - " + this + " overflows a long." );
    }
  }

  /**
   * Method attach
   *
   * @param value BigInteger
   */
  public final void attach( BigInteger value )
  {
    if( value == null )
    {
      makeEmpty();
    }
    else
    {
      // The decimal text from BigInteger.toString() is attached as is. A null argument empties the
      // value instead.
      attach( value.toString() );
    }
  }

  /** Method getInteger
   *
   * @returns BigInteger
   */
  public BigInteger getInteger()
  {
    return new BigInteger( toString().trim() );
  }

  /**
   * Increment the value by one.
   */
  public void increment()
  {
    // increment() edits digits in place in m_source. It parses first so the sign and digit offsets
    // are current.
    if( m_isDirty )
    {
      parse();
    }

    int first = getIntegerOffset();
    int last = getIntegerOffset()+getIntegerLength()-1;

    // For a negative value the magnitude is decremented with borrow. "-10" becomes " -9": the sign
    // moves one place right and its old slot is blanked.
    if( isNegative() )
    {
      while( --m_source[last] < '0' )
      {
        m_source[last] = '9';
        if( --last == first && m_source[last] == '1' )
        {
          // simply get rid of the first, and the sign as we go below zero
          m_source[first] = '-';
          m_offsets[0]++;
          m_offsets[2]++;
          m_offsets[3]--;
          m_source[first-1] = ' ';
          m_inCanonicalForm = false;
          break;
        }
      }

      // "-1" decrements to "-0", so the sign is blanked and cleared to give plain zero. The value
      // is then marked non-canonical.
      if( (getIntegerLength() == 1)  && (m_source[getIntegerOffset()] == '0') )
      {
         m_source[m_offsets[0]] = ' ';
         m_offsets[0] = -1;
         m_offsets[1] = -1;
         m_inCanonicalForm = false;
      }
      
    }
    else
    {
      // A carry past the first digit needs a leading '1', e.g. 999 becomes 1000. If there is no
      // room before m_offset, the buffer is reallocated one character longer.
      while( ++m_source[last] > '9' )
      {
        m_source[last] = '0';
        if( --last < first )
        {
          // no room before the digits: reallocate and prepend a 1
          if( last < m_offset )
          {
            char[] old = m_source;
            int oldOff = m_offset;
            int oldLen = getIntegerLength();
            allocate( getIntegerLength()+1 );
            System.arraycopy( old, oldOff, m_source, m_offset+1, oldLen );
            m_source[m_offset] = '1';
            m_offsets[2] = m_offset;      // << new integer offset
            m_offsets[3]++;               // << bump up the integerLength
          }
          else
          {
            // just prepend a 1
            m_source[first-1] = '1';
            m_offsets[2]--;
            m_offsets[3]++;
          }
          break;
        }
      }
    }
  }

  /**
   * returns the true value, depending on implementation
   *
   * @return CharArrayReference
   */
  protected CharArrayReference getTrue()
  {
    return TRUE;
  }

  /**
   * returns the false value, depending on implementation
   *
   * @return CharArrayReference
   */
  protected CharArrayReference getFalse()
  {
    return FALSE;
  }

  /**
   * performs, and returns the results of, a comparison against
   * the input xs:integer value.
   *
   * @param inBytes XSInteger
   *
   * @return int
   */
  protected final int integerCompare( XSInteger inBytes )
  {
    boolean myneg = isNegative();
    boolean yourneg = inBytes.isNegative();
    int result;

    // Different signs decide at once. With the same sign, more digits means a larger magnitude,
    // and the order is reversed for negatives, e.g. -100 < -99.
    if( !( myneg ^ yourneg ) )
    {
      // both have the same sign, so determine by the number of digits,
      // or else digit by digit
      int myMLen = getIntegerLength();
      int yourMLen = inBytes.getIntegerLength();
      if( myMLen < yourMLen )
      {
        return myneg ? 1 : -1;
      }
      else if( myMLen > yourMLen )
      {
        return myneg ? -1 : 1;
      }
      int myOff = getIntegerOffset();
      int yourOff = inBytes.getIntegerOffset();
      char[] yourBuff = inBytes.getArray();

      // Equal-length digit runs compare character by character. The result stays 0 when every
      // digit matches.
      result = 0;
      // looks like they're both the same length, so string compare em
      for( int i=0; i<myMLen; i++ )
      {
        char myd = m_source[i+myOff];
        char yourd = yourBuff[i+yourOff];
        if( myd > yourd )
        {
          result = myneg ? -1 : 1;
          break;
        }
        else if( myd < yourd )
        {
          result = myneg ? 1 : -1;
          break;
        }
      }
    }
    else
    {
      // the two values have different signs, so it's an easy comp...
      result = myneg ? -1 : 1;
    }

    return result;
  }

}
