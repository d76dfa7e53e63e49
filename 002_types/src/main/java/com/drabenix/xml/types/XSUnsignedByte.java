package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;

/**
 * unsignedByte
 * 
 * UnsignedByte is derived from unsignedShort by setting the value of 
 * maxInclusive to be 255. This results in the standard lexical 
 * representation of the unsignedByte value space.
 * 
 * http://www.w3.org/TR/2004/REC-xmlschema-2-20041028/#unsignedByte
 * 
 */
public class XSUnsignedByte extends XSUnsignedShort {

  //
  // Static attributes
  //

  /**
   * Max inclusive value.
   * 
   */
  public static final Comparable MAX_VALUE  = new BigDecimal("255");

  
  /**
   * Min inclusive value.
   * 
   */
  public static final Comparable MIN_VALUE  = new BigDecimal("0");
  
  
  /**
   * Max unsigned byte value as a sequence of characters.
   * 
   */
  protected static final char[] MAX_UNSIGNED_BYTE = "255".toCharArray();


  //
  // Constructors
  //
  
  /**
   * Constructs a emtpy <code>XSUnsignedByte</code>.
   * 
   */
  public XSUnsignedByte() {
  }
  
  
  /**
   * Constructs a <code>XSUnsignedByte</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSUnsignedByte(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSUnsignedByte</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSUnsignedByte(CharArrayReference reference) {
    super(reference);
  }
  
  
  /**
   * Constructs a <code>XSUnsignedByte</code> as a copy of the specified
   * <code>XSUnsignedByte</code> value.
   * 
   * @param unsignedByte Another <code>XSUnsignedByte</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSUnsignedByte(XSUnsignedByte unsignedByte,
                              boolean copyParsableValues) {
    super(unsignedByte, copyParsableValues);
  }


  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSUnsignedByte(this, copyParsableValues);
  }
  
  
  //
  // Public Methods
  //

  /**
   * @see XSNumeric#getMinInclusiveValue()
   * 
   */
  public Comparable getMinInclusiveValue() {
    return MIN_VALUE;
  }

  
  /**
   * @see XSNumeric#getMaxInclusiveValue()
   * 
   */
  public Comparable getMaxInclusiveValue() {
    return MAX_VALUE;
  }

  
  //
  // Interface Validatable
  //
  

  /**
   * @see AbstractTypedValue#validate()
   * 
   */
  public boolean validate() {
    // The range is checked against digit strings from ZERO up to "255", so "255" passes and "256"
    // fails.
    return validateInteger() && validateIntegerRange(ZERO, MAX_UNSIGNED_BYTE);
  }


  //
  // Protected methods
  //


  protected void initialize() {
    m_typeId = 51;
  }

  
  //
  // Interface Settable
  //
  
  /**
   * Attaches the <code>short</code> to this value.
   * 
   * @param value Short value to be attached.
   * 
   */
  public final void attach(short value) throws TLException {
    // The setters take a short because 255 does not fit in Java's signed byte, whose maximum is
    // 127.
    attachInteger(value);
  }  
  
  
  /**
   * Attaches the <code>Short</code> to this value; a null value empties it.
   * 
   * @param shortValue Short value to be attached.
   * 
   */
  public final void attach(Short shortValue) throws TLException {
    // A null argument empties the value instead of throwing.
    if (shortValue == null) {
      makeEmpty();
    } else {
      attach(shortValue.shortValue());
    }
  }


  /**
   * Returns this value as a short.
   * 
   * @return short containing this value.
   * 
   */
  public short getShortValue() {
    // Every value from 0 to 255 fits in a short, so narrowing a validated value leaves it
    // unchanged.
    return (short)getIntegerValue();
  }
}
