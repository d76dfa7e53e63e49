package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeInteger;

public class XSInt extends XSLong
{

  public static final Comparable MAX_VALUE = new BigDecimal( "2147483647" );
  public static final Comparable MIN_VALUE = new BigDecimal( "-2147483648" );

  /**
   * MIN_INT drops the leading '-', so it holds only the magnitude "2147483648".
   * validateIntegerRange() compares magnitudes and picks MIN_INT for negative values and MAX_INT
   * otherwise.
   */
  protected static final char[] MAX_INT = Integer.toString( Integer.MAX_VALUE ).toCharArray();
  protected static final char[] MIN_INT = Integer.toString( Integer.MIN_VALUE ).substring( 1 ).toCharArray();

  /**
   * XSInt
   */
  public XSInt()
  {
  }

  /**
   * XSInt
   *
   * @param chars
   * @param start int
   * @param len int
   */
  public XSInt( char[] chars, int start, int len )
  {
    super( chars, start, len );
  }

  /**
   * XSInt
   *
   * @param array com.drabenix.util.CharArrayReference
   */
  public XSInt( CharArrayReference array )
  {
    super( array );
  }

  /**
   * Method XSInt
   *
   * @param value XSInt
   * @param weakCopy boolean
   */
  protected XSInt( XSInt value, boolean weakCopy )
  {
    super( value, weakCopy );
  }

  /**
   * Method toNativeBytes
   *
   * @return byte[]
   */
  public byte[] toNativeBytes()
  {
    NativeInteger nativeInt = new NativeInteger( getIntegerValue() );
    return nativeInt.getCanonicalForm();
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
    return new XSInt( this, weakCopy );
  }

  /**
   * returns the minimum allowed value
   *
   * @return Comparable
   */
  public Comparable getMinInclusiveValue()
  {
    return MIN_VALUE;
  }

  /**
   * returns the maximum allowed value
   *
   * @return Comparable
   */
  public Comparable getMaxInclusiveValue()
  {
    return MAX_VALUE;
  }

  /**
   * Method attach
   *
   * @param value int
   */
  public final void attach( int value )
  {
    try
    {
      // attachInteger() throws only when validate() fails. Every int is inside the xs:int range,
      // so reaching the catch means an internal error.
      attachInteger( value );
    }
    catch( TLException te )
    {
      assert( false ) : "XSInt::attach(): should never be thrown -- byte should always be a legal XSInt.";
    }
  }

  /**
   * Method attach
   *
   * @param value Integer
   */
  public final void attach( Integer value )
  {
    // A null Integer leaves this value empty instead of throwing.
    if( value == null )
    {
      makeEmpty();
    }
    else
    {
      attach( value.intValue() );
    }
  }

  /**
   * Method validate
   *
   * @returns boolean
   */
  public boolean validate()
  {
    // The range check reads the m_offsets filled in by validateInteger(), so it must run second.
    // The && skips it when the syntax is already invalid.
    return ( validateInteger() &&
             validateIntegerRange( MIN_INT, MAX_INT ) );
  }

  /**
   * Method initialize
   */
  protected void initialize()
  {
    m_typeId = 32;
  }

}
