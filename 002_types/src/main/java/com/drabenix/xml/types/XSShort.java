package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.BigDecimal;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.jni.NativeShort;

/**
 * short
 * 
 * short has a lexical representation consisting of an optional sign 
 * followed by a finite-length sequence of decimal digits (#x30-#x39). 
 * If the sign is omitted, "+" is assumed. For example: -1, 0, 12678, 
 * +10000.
 * 
 * http://www.w3.org/TR/2004/REC-xmlschema-2-20041028/#short
 * 
 */
public class XSShort extends XSInt {

  //
  // Static attributes
  //

  /**
   * Max inclusive value.
   * 
   */
  public static final Comparable MAX_VALUE = new BigDecimal("32767");

  /**
   * Min inclusive value.
   * 
   */
  public static final Comparable MIN_VALUE = new BigDecimal("-32768");

  /**
   * Max short as a sequence of characters.
   * 
   */
  protected static final char[] MAX_SHORT = Short.toString(Short.MAX_VALUE).
    toCharArray();

  /**
   * Min short without its sign as a sequence of characters.
   * 
   */
  protected static final char[] MIN_SHORT = Short.toString(Short.MIN_VALUE).
    substring(1).toCharArray();


  //
  // Constructors
  //
  
  /**
   * Constructs a emtpy <code>XSShort</code>.
   * 
   */
  public XSShort() {
  }
  
  /**
   * Constructs a <code>XSShort</code> that references the specified
   * character sequence.
   * 
   * @param chars The source character array.
   * @param offset The offset to the first character in the source array.
   * @param length The length (in characters) of the character sequence.
   * 
   */
  public XSShort(char[] chars, int offset, int length) {
    super(chars, offset, length);
  }

  
  /**
   * Constructs a <code>XSShort</code> that references the specified
   * character reference.
   * 
   * @param reference The referenced character sequence.
   * 
   */
  public XSShort(CharArrayReference reference) {
    super(reference);
  }
  
  
  /**
   * Constructs a <code>XSShort</code> as a copy of the specified
   * <code>XSShort</code> value.
   * 
   * @param shortInt Another <code>XSShort</code> value to be copied.
   * @param copyParsableValues Copy the parsable values too?
   * 
   */
  protected XSShort(XSShort shortInt, boolean copyParsableValues) {
    super(shortInt, copyParsableValues);
  }
  

  //
  // Interface AbstractTypedValue
  //

  /**
   * @see AbstractTypedValue#copyValue(boolean)
   * 
   */
  public TypedValue copyValue(boolean copyParsableValues) {
    return new XSShort(this, copyParsableValues);
  }
  
  
  /**
   * @see Transferable#toNativeBytes()
   * 
   */
  public byte[] toNativeBytes() {
    // The native bytes are built from the narrowed short value.
    NativeShort nativeShort = new NativeShort(getShortValue());
      
    return nativeShort.getCanonicalForm();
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
  // Interface Settable
  //

  /**
   * Attaches the <code>short</code> to this value.
   * 
   * @param value Short value to be attached.
   *
   */
  public final void attach(short value) throws TLException {
    attachInteger(value);
  }  
  
  
  /**
   * Attaches the <code>Short</code> to this value; a null value empties it.
   * 
   * @param shortObject Short value to be attached.
   *
   */
  public final void attach(Short shortObject) throws TLException {
    // A null argument empties the value instead of throwing.
    if (shortObject == null) {
      makeEmpty();
    } else {
      attach(shortObject.shortValue());
    }
  }


  //
  // Interface Validatable
  //

  /**
   * @see AbstractTypedValue#validate()
   * 
   */
  public boolean validate() {
    // The bounds are digit strings: MAX_SHORT is "32767", and MIN_SHORT is "32768" with the sign
    // removed. So "-32768" passes and "32768" fails.
    return validateInteger() && validateIntegerRange(MIN_SHORT, MAX_SHORT);
  }


  //
  // Package Methods
  //

  protected void initialize() {
    m_typeId = 47;
  }

  
  public short getShortValue() {
    // Narrowing keeps the value only when it lies within the short range. Outside that range Java
    // wraps it, so 32768 would become -32768.
    return (short)getIntegerValue();
  }
}
